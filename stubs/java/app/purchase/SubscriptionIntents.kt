// Stand-in for the store's purchase screen (billing services are not rebuilt): it leads to the
// store's subscriptions page, where nothing can be bought for this app.
package app.purchase

import android.app.Activity
import android.content.Intent
import app.billing.Subscriptions

object SubscriptionIntents {
    @JvmStatic
    fun createIntent(activity: Activity, source: Int): Intent = Subscriptions.createManageIntent(activity)
}
