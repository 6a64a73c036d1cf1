/*
 * Runs a WorkManager job that loads the app model, then loads current and forecast weather for a
 * location the subclass supplies, and completes the work future with success, failure or
 * cancellation. Subclasses set the location in doOnStartWork, gate the loads with
 * isWeatherCheckAllowed, and react in onFinished. onFinished runs on the main-thread executor
 * after the future completes by any path.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.Action2
import app.check.Assertions
import app.host2.HostApp
import app.prompt.Log2
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskGroup
import yo.host.worker.MainThreadExecutor
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask

abstract class AbstractWeatherUpdateWorker(
  private val myLogTag: String,
  appContext: Context,
  workerParams: WorkerParameters
) : ListenableWorker(appContext, workerParams) {
  /**
   * Assigned only inside the loadModel callback, so checkWeather and WeatherTasksListener must not
   * run before the model has loaded.
   */
  private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>
  /**
   * Non-null while a load group is running, so the completion listener can cancel it if the future
   * ends first, for example when WorkManager stops the work.
   */
  private var weatherTasks: TaskGroup? = null
  private var location: Location? = null

  protected abstract fun doOnStartWork()

  protected abstract fun onFinished(future: ListenableFuture<Result>)

  override fun startWork(): ListenableFuture<Result> {
    // Runs before the future is built so the subclass has set the location before checkWeather
    // reads it.
    doOnStartWork()
    var reason = inputData.getString("reason")
    if (reason == null) reason = "Unknown"
    Log2.infoFormat(myLogTag, "startWork: reason=%s", reason)
    // The value loadModel returns becomes the future's debug tag. The work completes only after
    // the model has loaded and checkWeather or the task listener sets the completer.
    val future = CallbackToFutureAdapter.getFuture<Result> { completer: CallbackToFutureAdapter.Completer<Result> ->
      return@getFuture HostApp.getInstance().loadModel(object : Action2 {
        override fun run() {
          myCompleter = completer
          checkWeather()
        }
      })
    }
    val executor = MainThreadExecutor.getInstance()
    future.addListener(Runnable {
      val tasks = weatherTasks
      // A finished group needs nothing. An unfinished one means the future completed or was
      // cancelled from outside, so its listeners are removed first to keep WeatherTasksListener
      // from setting the completer again.
      if (tasks != null && !tasks.isFinished) {
        tasks.onFinishSignal.removeAll()
        tasks.cancel()
        weatherTasks = null
      }
      onFinished(future)
    }, executor)
    return future
  }

  protected open fun isWeatherCheckAllowed(): Boolean {
    return true
  }

  private fun checkWeather() {
    Log2.debug(myLogTag, "checkWeather")
    Assertions.assertNull(weatherTasks, "Ouch!")
    if (!isWeatherCheckAllowed()) {
      // Cancelling rather than failing lets onFinished tell a skipped check apart: isCancelled is
      // true and no result is read.
      myCompleter.setCancelled()
      return
    }

    Assertions.assertNotNull(location, "Location null")
    val location = location ?: return
    val weather = location.weather
    val current = weather.current
    val forecast = weather.forecast
    val taskGroup = TaskGroup()
    val request = current.createRequest()
    // Lets the local cache serve this request, and the forecast request below.
    request.ignoreLocalCache = false
    taskGroup.add(WeatherLoadTask(request), false, "successive")
    val forecastRequest = forecast.createRequest()
    forecastRequest.ignoreLocalCache = false
    taskGroup.add(WeatherLoadTask(forecastRequest), false, "successive")
    // Stored before start so the completion listener can cancel the group even while it is still
    // running.
    weatherTasks = taskGroup
    taskGroup.onFinishSignal.add(WeatherTasksListener(taskGroup, this))
    taskGroup.start()
  }

  protected fun setLocation(location: Location?) {
    this.location = location
  }

  // Completes the work once the current and forecast weather loads have finished.
  private class WeatherTasksListener(
    private val myTaskGroup: TaskGroup,
    private val myWorker: AbstractWeatherUpdateWorker
  ) : EventListener<Event2> {
    override fun onEvent(value: Event2) {
      // Detaches itself so the completer is set at most once per group.
      myTaskGroup.onFinishSignal.removeAll()
      // An error in either load completes the future with a failure result, so subclasses see
      // the failure.
      if (myTaskGroup.error != null) {
        myWorker.myCompleter.set(Result.failure())
        return
      }
      myWorker.myCompleter.set(Result.success())
    }
  }
}
