package app.location.properties

import android.os.Bundle
import app.flags.LocationPropertiesParams

/**
 * The location properties screen's arguments: the location ("extra_location_id", which the weather
 * section's fragment reads from the same bundle) and whether it is opened as the home location.
 */
object LocationPropertiesArgs {
    fun fromBundle(bundle: Bundle): LocationPropertiesParams =
        LocationPropertiesParams(checkNotNull(bundle.getString("extra_location_id")), bundle.getBoolean("extra_is_home"))
}
