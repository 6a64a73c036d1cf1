package vessel

import ocean.OceanLifePart
import vessel.Vessel.Companion.VesselInfo

/**
 * The yellow submarine of the ocean's surprise menu. Placeholder art: one solid hull.
 */
class YellowSubmarineVessel(part: OceanLifePart, name: String, info: VesselInfo) : Vessel(part, name, info, 80f, 25f, 0xffd700)
