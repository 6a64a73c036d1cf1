/*
 * Callback bound to one inspector that asks it to update its parts when invoked.
 */
package yo.lib.gl.ui.inspector.phone

internal class PhoneInspectorOnUnitSystemChange(private val inspector: PhoneInspector): () -> Unit {
    override fun invoke() {
        inspector.updateParts()
    }
}
