/*
 * Matches a string against the one location id given at construction.
 */
package yo.lib.mp.model.location

internal class LocationIdMatcher (
    private val locationId: String
) : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value == locationId
}
