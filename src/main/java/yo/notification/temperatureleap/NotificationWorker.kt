/*
 * Runs the temperature leap notification check after the app model has loaded, and completes the
 * work with success once that call returns. The completer is stored inside the loadModel callback,
 * so runTemperatureCheck depends on that callback having run first.
 */
package yo.notification.temperatureleap

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.Action2
import app.core.BuildConfig
import app.host2.HostApp
import app.prompt.Log2
import yo.host.worker.MainThreadExecutor

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
  private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

  override fun startWork(): ListenableFuture<Result> {
    Log2.info("temperatureleap.NotificationWorker", "startWork")
    val future = CallbackToFutureAdapter.getFuture<Result> { completer: CallbackToFutureAdapter.Completer<Result> ->
      return@getFuture HostApp.getInstance().loadModel(object : Action2 {
        override fun run() {
          myCompleter = completer
          // Debug-only toast gated by a build flag, shown before the check runs.
          if (BuildConfig.showTomorrowToast) {
            Toast.makeText(applicationContext, "Tomorrow temperature check ...", Toast.LENGTH_LONG).show()
          }
          runTemperatureCheck()
        }
      })
    }
    // The listener is called on the main-thread executor once the future completes.
    future.addListener(NotificationWorkerListener(), MainThreadExecutor.getInstance())
    return future
  }

  private fun runTemperatureCheck() {
    HostApp.getInstance().temperatureNotifier.performTemperatureLeapCheck()
    // Success is reported whenever performTemperatureLeapCheck returns without throwing; this
    // worker has no failure path of its own.
    myCompleter.set(Result.success())
  }

  private class NotificationWorkerListener : Runnable {
    override fun run() {
    }
  }
}
