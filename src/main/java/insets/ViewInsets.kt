package insets

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat

/**
 * Keeps a screen's content clear of the system bars.
 */
object ViewInsets {
    /**
     * Pads the view by the system window insets each time they are applied to it.
     */
    @JvmStatic
    fun applyInsets(activity: Activity, view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
