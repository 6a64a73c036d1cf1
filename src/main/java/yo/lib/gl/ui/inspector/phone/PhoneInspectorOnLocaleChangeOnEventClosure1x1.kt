package yo.lib.gl.ui.inspector.phone

/**
 * Locale change refreshes every part so translated labels are rebuilt.
 */
internal class PhoneInspectorOnLocaleChangeOnEventClosure1x1(private val inspector: PhoneInspector): () -> Unit {
    override fun invoke() {
        inspector.updateParts()
    }
}
