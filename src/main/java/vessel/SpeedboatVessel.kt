package vessel

import ocean.OceanLifePart
import vessel.Vessel.Companion.VesselInfo

/**
 * A speedboat of the ocean, small and fast. Placeholder art: one solid hull.
 */
class SpeedboatVessel(part: OceanLifePart, name: String, info: VesselInfo) : Vessel(part, name, info, 40f, 12f, 0xf2f2f2)
