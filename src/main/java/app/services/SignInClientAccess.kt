package app.services

import android.app.Activity
import panel.ActivityPanel

/**
 * Gives an activity the panel it signs in through.
 */
fun interface SignInClientAccess {
    fun provide(activity: Activity): ActivityPanel
}
