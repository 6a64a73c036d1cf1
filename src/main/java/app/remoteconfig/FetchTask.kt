/*
 * Wraps a Firebase Remote Config fetch in a Task2. doStart starts the fetch, and its completion
 * listener finishes the task with done() on success or errorFinish on failure.
 */
package app.remoteconfig

import app.prompt.Log2
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2

class FetchTask(private val cacheExpiration: Long) : Task2() {

    companion object {
        /**
         * The listener passes the task in explicitly; a failed fetch is logged before the error
         * finish.
         */
        private fun onFetchComplete(fetchTask: FetchTask, task: Task<Void>) {
            if (!task.isSuccessful) {
                Log2.error("Remote config download failed")
                fetchTask.errorFinish(RsError("error", "Error"))
                return
            }
            fetchTask.done()
        }
    }

    override fun doStart() {
        val firebaseConfig = FirebaseRemoteConfig.getInstance()
        // cacheExpiration is in seconds; values cached more recently than that may be served
        // without a network request.
        firebaseConfig.fetch(cacheExpiration)
            .addOnCompleteListener { task -> onFetchComplete(this, task) }
    }
}
