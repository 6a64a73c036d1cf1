/*
 * Supplies a fresh VisibilityPart each time it is invoked.
 */
package yo.lib.gl.ui.inspector.phone

internal object VisibilityPartFactory: () -> VisibilityPart {
    override fun invoke(): VisibilityPart {
        return VisibilityPart()
    }
}
