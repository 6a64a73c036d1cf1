package yo.lib.gl.ui.inspector.phone

/**
 * Factory for a fresh FeelsLikePart; each call builds a new, unattached part.
 */
internal object PhoneInspectorCompanionClosure2: () -> FeelsLikePart {
    override fun invoke(): FeelsLikePart {
        return FeelsLikePart()
    }
}
