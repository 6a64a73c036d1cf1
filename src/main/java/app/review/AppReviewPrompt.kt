/*
 * Asks the Play in-app review API for review info and, once that request completes successfully,
 * launches the review flow over the given activity. The manager is built from the application
 * context held by AppHolder, and the activity is used only for the launch. Both steps are
 * asynchronous, and each reports back through a task listener that logs the outcome.
 */
package app.review

import android.app.Activity
import app.core.AppHolder
import app.core.Logger
import app.prompt.AppReviewService
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task

/**
 * Displays app review prompt
 */
class AppReviewPrompt : AppReviewService {
    override fun requestReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(AppHolder.context)

        val request = manager.requestReviewFlow()
        // The listener receives the same task as request, so startReviewFlow can read the result
        // from either one.
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            startReviewFlow(request, manager, activity, task)
        }

    }


    private fun startReviewFlow(
        request: Task<ReviewInfo>,
        manager: ReviewManager,
        activity: Activity,
        task: Task<ReviewInfo>
    ) {
        Logger.info("reviewFlow success=${request.isSuccessful}")
        // A failed request only logs false, and no review flow is launched.
        if (request.isSuccessful) {

            val reviewInfo = checkNotNull(request.result)
            val flow = manager.launchReviewFlow(activity, reviewInfo)
            flow.addOnCompleteListener { requestTask ->
                logReviewFlowComplete(requestTask)
            }
        }
    }

    private fun logReviewFlowComplete(it: Task<Void>) {
        Logger.info("AppReview flow complete")
    }


}
