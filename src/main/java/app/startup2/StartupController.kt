/*
 * Starts App Center for the activity's application with its analytics, crash and distribution
 * modules, using the value StoreUtil supplies. It then turns on in-app distribution.
 */
package app.startup2

import android.app.Activity
import com.microsoft.appcenter.AppCenter
import app.prompt.Log2
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import yo.lib.mp.model.StoreUtil

class StartupController {

    fun start(activity: Activity) {
        AppCenter.start(
            activity.application,
            StoreUtil.getMicrosoftAppcenterAppSecret(),
            Analytics::class.java,
            Crashes::class.java,
            Distribute::class.java,
        )
        // Distribute is enabled with no further checks; only the Boolean it reports back is logged.
        Distribute.setEnabled(true)
        // isEnabled() answers asynchronously, so the state is logged only when the future
        // completes, and the value passed through is a nullable Boolean.
        Distribute.isEnabled().thenAccept { enabled -> logDistributeEnabled(enabled) }
    }

    private fun logDistributeEnabled(enabled: Boolean?) {
        Log2.info("Distribute enabled=$enabled")
    }

}
