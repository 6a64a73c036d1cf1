// Stand-in for the store's subscription service (billing services are not rebuilt): subscriptions
// are never offered; "manage" opens the store's subscriptions page.
package app.billing

import android.app.Activity
import android.content.Intent
import android.net.Uri

object Subscriptions {
    @JvmStatic
    fun isEnabled(): Boolean = false

    @JvmStatic
    fun createManageIntent(activity: Activity): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"))
}
