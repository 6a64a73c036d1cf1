/*
 * Logs each shake event it receives and does nothing else.
 */
package app.startup

import rs.lib.mp.event.EventListener
import app.core.Logger

class ShakeListener : EventListener<Any?> {
    override fun onEvent(event: Any?) {
        Logger.info("onShake()")
    }
}
