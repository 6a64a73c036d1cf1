package ui

import android.app.Activity
import android.view.View

/**
 * A toolbar's navigation click: the activity handles it as a back press.
 */
class BackClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
