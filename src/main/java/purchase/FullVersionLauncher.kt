package purchase

import android.app.Activity
import app.activity2.WeatherIntents

/**
 * Opens the full version offer, on the page of the feature that asked for it.
 */
object FullVersionLauncher {
    @JvmStatic
    fun open(activity: Activity, featureId: Int) {
        activity.startActivity(WeatherIntents.fullVersionOffer(activity, featureId, false, false))
    }
}
