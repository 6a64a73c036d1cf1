package yo.lib.gl.ui.inspector.phone

/**
 * Factory for a fresh MoonPhasePart; each call builds a new, unattached part.
 */
internal object PhoneInspectorCompanionClosure14: () -> MoonPhasePart {
    override fun invoke(): MoonPhasePart {
        return MoonPhasePart()
    }
}
