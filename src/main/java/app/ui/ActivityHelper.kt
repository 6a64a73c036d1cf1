package app.ui

import android.app.Activity

/**
 * Activity helpers of the TV app.
 */
object ActivityHelper {
    /**
     * Builds the activity anew, so that it shows the current settings.
     */
    @JvmStatic
    fun refresh(activity: Activity) {
        activity.recreate()
    }
}
