package yo.lib.gl.ui.inspector.phone

/**
 * Factory for a fresh UvIndexPart; each call builds a new, unattached part.
 */
internal object PhoneInspectorCompanionClosure6: () -> UvIndexPart {
    override fun invoke(): UvIndexPart {
        return UvIndexPart()
    }
}
