/*
 * Adapts a Handler to Executor: each execute call posts the Runnable to the Handler passed to
 * initialize, and getInstance throws Error until initialize has run.
 */
package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor

class MainThreadExecutor private constructor(private val handler: Handler) : Executor {
    override fun execute(task: Runnable) {
        handler.post(task)
    }

    companion object {
        private var instance: MainThreadExecutor? = null

        fun getInstance(): MainThreadExecutor {
            return instance ?: throw Error("NOT initialized")
        }

        fun initialize(handler: Handler) {
            instance = MainThreadExecutor(handler)
        }
    }
}
