/*
 * Supplies a fresh DewPointPart each time it is invoked.
 */
package yo.lib.gl.ui.inspector.phone

internal object DewPointPartFactory: () -> DewPointPart {
    override fun invoke(): DewPointPart {
        return DewPointPart()
    }
}
