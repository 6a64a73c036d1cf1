package yo.lib.gl.ui.inspector.phone

/**
 * Unit system change refreshes every part so values are reformatted.
 */
internal class PhoneInspectorOnUnitSystemChangeOnEventClosure1x1(private val inspector: PhoneInspector): () -> Unit {
    override fun invoke() {
        inspector.updateParts()
    }
}
