package yo.lib.gl.ui.inspector.phone

/**
 * Factory for a fresh PressurePart; each call builds a new, unattached part.
 */
internal object PressurePartFactory: () -> PressurePart {
    override fun invoke(): PressurePart {
        return PressurePart()
    }
}
