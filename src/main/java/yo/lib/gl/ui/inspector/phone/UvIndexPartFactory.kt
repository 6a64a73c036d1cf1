/*
 * Supplies a fresh UvIndexPart each time it is invoked.
 */
package yo.lib.gl.ui.inspector.phone

internal object UvIndexPartFactory: () -> UvIndexPart {
    override fun invoke(): UvIndexPart {
        return UvIndexPart()
    }
}
