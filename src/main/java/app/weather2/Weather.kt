/*
 * Holds the formatted current temperature, the chosen icon index and the update flag for one
 * location.
 */
package app.weather2

data class Weather(val temperature: String,
                   val iconIndex: Int,
                   val isUpdated: Boolean)
