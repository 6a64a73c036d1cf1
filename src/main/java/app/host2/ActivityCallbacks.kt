/*
 * Forwards activity lifecycle calls to the HostApp singleton: starts, stops, resumes and pauses
 * each become one call on it, while creation, state saving and destruction are left empty.
 */
package app.host2

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells the host when the app's activities start and stop, so it knows whether any is visible.
 */
class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        HostApp.getInstance().onActivityStarted()
    }

    override fun onActivityStopped(activity: Activity) {
        // isChangingConfigurations is true when the activity stops only to be recreated, as on
        // rotation.
        HostApp.getInstance().onActivityStopped(activity.isChangingConfigurations)
    }

    override fun onActivityResumed(activity: Activity) {
        HostApp.getInstance().resume()
    }

    override fun onActivityPaused(activity: Activity) {
        HostApp.getInstance().pause()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
