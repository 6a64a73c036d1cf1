package restart

import android.app.Activity
import android.content.Intent

/**
 * Starts the app again from its launch activity, in a fresh task, and ends the calling activity.
 */
object AppRestarter {
    @JvmStatic
    fun restart(activity: Activity?) {
        if (activity == null) return
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
    }
}
