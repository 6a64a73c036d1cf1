/*
 * Supplies a fresh MoonPhasePart each time it is invoked.
 */
package yo.lib.gl.ui.inspector.phone

internal object MoonPhasePartFactory: () -> MoonPhasePart {
    override fun invoke(): MoonPhasePart {
        return MoonPhasePart()
    }
}
