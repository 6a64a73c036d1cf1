package vessel

import ocean.OceanLifePart
import vessel.Vessel.Companion.VesselInfo

/**
 * A cargo ship, ferry or container ship of the ocean, long and slow. Placeholder art: one solid hull.
 */
class CargoVessel(part: OceanLifePart, name: String, info: VesselInfo) : Vessel(part, name, info, 300f, 50f, 0x8b3a3a)
