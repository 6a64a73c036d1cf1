/*
 * Supplies a fresh FeelsLikePart each time it is invoked.
 */
package yo.lib.gl.ui.inspector.phone

internal object FeelsLikePartFactory: () -> FeelsLikePart {
    override fun invoke(): FeelsLikePart {
        return FeelsLikePart()
    }
}
