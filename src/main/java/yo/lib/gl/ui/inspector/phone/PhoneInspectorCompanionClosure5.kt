package yo.lib.gl.ui.inspector.phone

/**
 * Factory for a fresh WaterPart; each call builds a new, unattached part.
 */
internal object PhoneInspectorCompanionClosure5: () -> WaterPart {
    override fun invoke(): WaterPart {
        return WaterPart()
    }
}
