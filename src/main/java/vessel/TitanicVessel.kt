package vessel

import ocean.OceanLifePart
import vessel.Vessel.Companion.VesselInfo

/**
 * The Titanic of the ocean's special event: it sails towards the vessel it is linked to (the
 * iceberg), and once the two meet it stops and sinks, then exits. Placeholder art: one solid
 * hull.
 */
class TitanicVessel(part: OceanLifePart, name: String, info: VesselInfo) : Vessel(part, name, info, 400f, 80f, 0x1e1e1e) {
    private var iceberg: Vessel? = null
    private var isSinking = false

    fun linkTo(vessel: Vessel) {
        iceberg = vessel
    }

    override fun sail(dt: Long) {
        val iceberg = iceberg
        if (!isSinking && iceberg != null && !iceberg.isDisposed() &&
            (iceberg.getScreenX() - getScreenX()) * getDirectionSign() <= 0f) {
            isSinking = true
        }
        if (!isSinking) {
            super.sail(dt)
            return
        }
        // Sinks at a tenth of its height a second, and is gone once below the water line.
        val hull = content
        hull.y += height * 0.1f * dt / 1000f
        if (hull.y >= 0f) {
            script?.cancel()
            exited()
        }
    }
}
