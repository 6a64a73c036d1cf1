package vessel

import app.observable.LandscapeContext
import ocean.OceanLifePart
import vessel.Vessel.Companion.VesselInfo

/**
 * A yacht, sailing ship or pirate ship of the ocean. Placeholder art: one solid hull.
 */
class SailingVessel(part: OceanLifePart, name: String, info: VesselInfo) : Vessel(part, name, info, 50f, 60f, 0xfafafa) {
    companion object {
        /**
         * The seconds between two sailing vessels in the context's wind: sails go out in a
         * breeze, half as often in calm air (under 1 m/s), a quarter as often in a gale (over
         * 15 m/s).
         */
        @JvmStatic
        fun scaleForContext(context: LandscapeContext, rate: Float): Float {
            val wind = Math.abs(context.getWindSpeed())
            return when {
                wind < 1f -> rate * 2
                wind > 15f -> rate * 4
                else -> rate
            }
        }
    }
}
