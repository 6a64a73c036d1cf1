/*
 * Rain-notification variant of the weather update worker. It marks the rain notifier as working
 * and takes its home location. Weather is loaded only when rain notifications are enabled, display
 * is not blocked, a check is due, it is not silence time and remote config allows weather
 * requests. When the work ends it clears the working flag and, on a failure result, asks the
 * notifier to schedule a retry; a cancelled run reads no result.
 */
package yo.notification.rain

import android.content.Context
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.check.Assertions
import app.host2.HostApp
import app.prompt.DisplayFlags
import app.prompt.Log2
import app.notify.ListenableResults
import app.wallpaper.NotificationOptions
import notifier.WeatherNotifier
import app.remoteconfig.RemoteConfigController
import yo.notification.AbstractWeatherUpdateWorker

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) : AbstractWeatherUpdateWorker(TAG, appContext, workerParams) {
  private val rainController: WeatherNotifier
  private var remoteConfig: RemoteConfigController

  init {
    rainController = HostApp.getInstance().weatherNotifier
    remoteConfig = HostApp.getInstance().settings
  }

  override fun doOnStartWork() {
    Log2.debug(TAG, "doOnStartWork")
    rainController.setWorking(true)
    val location = rainController.homeLocation
    setLocation(location)
  }

  override fun onFinished(future: ListenableFuture<Result>) {
    val isCancelled = future.isCancelled
    var result: Result? = null
    if (!isCancelled) {
      result = ListenableResults.getResult(future)
    }
    Log2.info(TAG, "onFinished: cancelled=" + isCancelled + ", result=" + result)
    // Working stays true only for a retry result; for success, failure or cancellation (result
    // null) it is cleared.
    rainController.setWorking(result == Result.retry())
    if (result == Result.retry()) return
    if (result == null) return
    // Only failure schedules a retry; success ends the run without rescheduling.
    if (result == Result.failure()) {
      rainController.scheduleRetry()
    }
  }

  override fun isWeatherCheckAllowed(): Boolean {
    return checkConditions()
  }

  private fun checkConditions(): Boolean {
    var ok = NotificationOptions.rainOption.isEnabled && !DisplayFlags.isBlocked
    Assertions.assertTrue(ok, "Ouch!")
    // Either an alarm being due or the regular check time is enough to proceed.
    var isTimeForCheck = rainController.isAlarmDue() || rainController.isTimeForCheck()
    if (!ok || !isTimeForCheck) {
      Log2.info(TAG, "checkWeather: enabled=" + ok + ", isTimeForCheck=" + isTimeForCheck + ". Cancelling ...")
      return false
    }
    var isSilenceTime = rainController.isSilenceTime()
    if (isSilenceTime) {
      Log2.info(TAG, "checkWeather: isSilenceTime=" + isSilenceTime + ". Cancelling ...")
      return false
    }
    // Remote config flag; when false the check is cancelled even if all local conditions pass.
    var weatherRequestsAllowed = remoteConfig.getBoolean("rain_notification_checks_weather")
    if (!weatherRequestsAllowed) {
      Log2.info(TAG, "checkWeather: weatherRequestsAllowed=" + weatherRequestsAllowed + ". Cancelling ...")
      return false
    }
    return true
  }

  companion object {
    private const val TAG = "RainCheckWeatherUpdateWorker"

    @JvmStatic
    fun cancel(context: Context) {
      Log2.info(TAG, "cancel")
      val manager = WorkManager.getInstance(context)
      // Cancels by unique work name, so it stops whatever work was enqueued under that name.
      manager.cancelUniqueWork("rain_check")
    }
  }
}
