/*
 * Supplies a fresh UpdateTimePart each time it is invoked.
 */
package yo.lib.gl.ui.inspector.phone

internal object UpdateTimePartFactory: () -> UpdateTimePart {
    override fun invoke(): UpdateTimePart {
        return UpdateTimePart()
    }
}
