/*
 * Holds one replaceable no-argument callback, which does nothing until it is assigned.
 */
package yo.lib.mp.gl.landscape.core

class CallbackHolder {
    var callback: () -> Unit = {}
}
