/*
 * Exposes the authentication data and capabilities data of a weather service session through two
 * getters.
 */
package app.weather.foreca;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

public interface ForecaSession2 {
   AuthenticationData getAuthentication();

   CapabilitiesData getCapabilities();
}
