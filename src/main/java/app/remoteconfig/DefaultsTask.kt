/*
 * Loads Firebase Remote Config in-app defaults from an XML resource, run as a coroutine task on
 * the global scope.
 */
package app.remoteconfig

import app.core.TimeUtils
import app.core.CrashReporter
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.lib.mp.task.CoroutineTask

class DefaultsTask(private val xmlResourceId: Int) : CoroutineTask(TimeUtils.getGlobalScope()) {
    companion object {
        private fun onDefaultsComplete(task: Task<Void>) {
            if (!task.isSuccessful) {
                CrashReporter.recordException(IllegalStateException("Remote config fetch failed"))
            }
        }


    }

    /**
     * Only starts the asynchronous load; a failed load is reported to CrashReporter through
     * onDefaultsComplete and does not fail this task.
     */
    override fun doRun() {
        val firebaseConfig = FirebaseRemoteConfig.getInstance()
        firebaseConfig.setDefaultsAsync(xmlResourceId)
            .addOnCompleteListener { task -> onDefaultsComplete(task) }
    }


}
