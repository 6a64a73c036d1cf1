/*
 * Temperature-leap variant of the weather update worker. It takes the home location from the
 * temperature notifier and lets that notifier decide whether weather may be loaded. After the work
 * ends, it asks the notifier to schedule the next check unless the run succeeded or asked for a
 * retry.
 */
package yo.notification.temperatureleap

import android.content.Context
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.host2.HostApp
import app.time.range.TemperatureLeapNotificationController
import app.prompt.Log2
import app.notify.ListenableResults
import yo.notification.AbstractWeatherUpdateWorker

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) : AbstractWeatherUpdateWorker(
  TAG,
  appContext,
  workerParams
) {
  private val temperatureLeapController: TemperatureLeapNotificationController

  init {
    temperatureLeapController = HostApp.getInstance().temperatureNotifier
  }

  override fun doOnStartWork() {
    Log2.debug(TAG, "doOnStartWork")
    val location = temperatureLeapController.getHomeLocation()
    setLocation(location)
  }

  override fun onFinished(future: ListenableFuture<Result>) {
    val isCancelled = future.isCancelled
    var result: Result? = null
    if (!isCancelled) {
      result = ListenableResults.getResult(future)
    }
    Log2.info(TAG, "onFinished: cancelled=$isCancelled, result=$result")
    if (result == Result.retry()) return
    // Covers both failure and cancellation, since a cancelled run leaves result null. For example,
    // a check refused by isLeapCheckAllowed cancels the future and still schedules the next check.
    if (result != Result.success()) {
      temperatureLeapController.scheduleNextCheck()
    }
  }

  override fun isWeatherCheckAllowed(): Boolean {
    return temperatureLeapController.isLeapCheckAllowed()
  }

  companion object {
    private const val TAG = "TemperatureLeapCheckWeatherUpdateWorker"
  }
}
