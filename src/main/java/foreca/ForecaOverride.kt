package foreca

import rs.weather.radar.foreca.model.AuthenticationData
import rs.weather.radar.foreca.model.CapabilitiesData

/**
 * Answers the radar service's authentication and capabilities without asking it.
 */
interface ForecaOverride {
    fun authentication(): AuthenticationData

    fun capabilities(): CapabilitiesData
}
