/*
 * Supplies a fresh WaterPart each time it is invoked.
 */
package yo.lib.gl.ui.inspector.phone

internal object WaterPartFactory: () -> WaterPart {
    override fun invoke(): WaterPart {
        return WaterPart()
    }
}
