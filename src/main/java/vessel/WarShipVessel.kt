package vessel

import ocean.OceanLifePart
import vessel.Vessel.Companion.VesselInfo

/**
 * A war ship (or submarine) of the ocean, grey. Placeholder art: one solid hull.
 */
class WarShipVessel(part: OceanLifePart, name: String, info: VesselInfo) : Vessel(part, name, info, 220f, 40f, 0x6b7078)
