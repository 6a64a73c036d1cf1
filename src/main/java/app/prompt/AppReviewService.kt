package app.prompt

import android.app.Activity

/**
 * Asks the user to review the app, over the given activity.
 */
interface AppReviewService {
    fun requestReview(activity: Activity)
}
