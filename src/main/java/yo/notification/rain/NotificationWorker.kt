/*
 * Performs the rain notification check synchronously inside the future callback and reports
 * success once performRainCheck returns. It then clears the notifier's working flag that the rain
 * weather-update worker sets at its start.
 */
package yo.notification.rain

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.BuildConfig
import app.host2.HostApp
import app.prompt.Log2
import notifier.WeatherNotifier

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
  private val rainController: WeatherNotifier

  init {
    rainController = HostApp.getInstance().weatherNotifier
  }

  override fun startWork(): ListenableFuture<Result> {
    Log2.info(TAG, "startWork")
    // Debug-only toast, controlled by a build flag.
    if (BuildConfig.showRainToast) {
      Toast.makeText(applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
    }
    val worker = this
    return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
      rainController.performRainCheck()
      completer.set(Result.success())
      rainController.setWorking(false)
      // The worker itself serves as the future's debug tag.
      worker
    }
  }

  companion object {
    private const val TAG = "RainCheckWorker"
  }
}
