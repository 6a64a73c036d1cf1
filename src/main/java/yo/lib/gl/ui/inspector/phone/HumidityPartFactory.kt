/*
 * Supplies a fresh HumidityPart each time it is invoked.
 */
package yo.lib.gl.ui.inspector.phone

internal object HumidityPartFactory: () -> HumidityPart {
    override fun invoke(): HumidityPart {
        return HumidityPart()
    }
}
