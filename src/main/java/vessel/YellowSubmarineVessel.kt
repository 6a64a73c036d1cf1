package vessel

import ocean.OceanLandscape2
import vessel.Vessel.Companion.VesselInfo

/**
 * The yellow submarine of the ocean's surprise menu. Placeholder art: one solid hull.
 */
class YellowSubmarineVessel(part: OceanLandscape2, name: String, info: VesselInfo) : Vessel(part, name, info, 80f, 25f, 0xffd700)
