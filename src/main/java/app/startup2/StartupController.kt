package app.startup2

import android.app.Activity
import app.appcenter.AppCenterStarter
import app.prompt.Log2
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import yo.lib.mp.model.StoreUtil

class StartupController {

    fun start(activity: Activity) {
        // Analytics, Crashes and Distribute are started together in one call, with the secret
        // taken from the store model.
        AppCenterStarter.start(
            activity.application,
            StoreUtil.getMicrosoftAppcenterAppSecret(),
            Analytics::class.java,
            Crashes::class.java,
            Distribute::class.java,
        )
        // Distribute's members here have two-letter names and are called with no further checks;
        // only the Boolean they report back is logged.
        Distribute.l0(true);
        Distribute.b0().a { enabled -> logDistributeEnabled(enabled) }
    }

    private fun logDistributeEnabled(enabled: Boolean?) {
        // The value may be null and is logged as "null" in that case.
        Log2.info("Distribute enabled=$enabled")
    }

}
