/*
 * Runs the app's startup loading as a task group: locale strings, remote config, a model group
 * (options, client id, then a step that queues the model load and the setModel callback), the app
 * log and the user's cached weather. When the setModel callback finishes, loadFinishListener
 * initializes the model, adds a group of worker tasks to this group and enqueues the
 * showcase-version and weather-cache-purge workers. A companion flag lets doInit run only once per
 * process.
 */
package app.host

import app.host2.ClientIdLoadTask
import app.core.BuildConfig
import app.debug2.Localizer
import app.host2.AppLog
import app.host2.HostApp
import app.prompt.SystemContext
import app.remoteconfig.RemoteConfigDownloadTask
import app.worker.WorkerTasks
import rs.lib.mp.RsError
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.MainThreadExecutor
import yo.host.worker.WeatherCachePurgeWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.cache.UserWeatherDiskLoadTask

class HostLoadTask : TaskGroup() {
    private val locationSync: LocationSync = LocationSync()
    fun getLocationSync(): LocationSync {
        return locationSync;
    }

    private val loadFinishListener = object : Task2.TaskFinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A cancelled setModel step throws instead of going on to model initialization.
            if (e.task!!.isCancelled) {
                throw IllegalStateException("Host.LoadTask cancelled")
            }
            val model = HostApp.getInstance().getModel()
            model.initialize()
            addWorkerTasks()
            CheckShowcaseVersionWorker.enqueue(HostApp.getInstance().context)
            WeatherCachePurgeWorker.enqueue(HostApp.getInstance().context)
        }
    }

    private fun addWorkerTasks() {
        val group = TaskGroup()
        WorkerTasks().addTasksTo(group)
        this.add(group)
    }

    override fun doChildFinish(task: Task2) {
        if (BuildConfig.debug && BuildConfig.verbose) {
        }
    }

    override fun doInit() {
        isCancellable = false
        // initStarted lives in the companion, so all instances share it; a second HostLoadTask
        // throws here.
        if (initStarted) throw IllegalStateException("HostLoadTask.doInit() already seen")
        initStarted = true
        val error = SystemContext.label
        // Any non-null label finishes the task with a translated error before any child is added.
        if (error != null) {
            this.errorFinish(RsError("error", Localizer.translate("Error")))
            return
        }
        val localizer = Localizer
        add(localizer.loadTask, true)

        val remoteConfigDownloadTask = RemoteConfigDownloadTask(HostApp.getInstance().getSettings())
        add(remoteConfigDownloadTask, true)

        val yoLoadGroup = TaskGroup()
        add(yoLoadGroup, true)
        yoLoadGroup.add(YoModel.options.loadTask, true)
        // The install's client id is known before the model's load sets up its servers with it.
        yoLoadGroup.add(ClientIdLoadTask(), true)
        val yoModelPreloadTask = CallbackTask(fun() {
            // myLoadTask is started before the model load and the setModel callback are added to
            // this group, and it is marked done only after they are.
            val myLoadTask = ActionTask()
            myLoadTask.start()
            this.add(myLoadTask)

            add(YoModel.loadTask, false, "successive")

            val callbackTask = CallbackTask(fun() {
                HostApp.getInstance().setModel(this.getLocationSync())
            })
            add(callbackTask, false, "successive")

            callbackTask.onFinishCallback = loadFinishListener

            myLoadTask.done()
        })
        yoLoadGroup.add(yoModelPreloadTask, true, "successive")
        add(AppLog())

        // Initialized directly in doInit with the system handler, not as a child task.
        MainThreadExecutor.initialize(SystemContext.getInstance().handler)

        add(UserWeatherDiskLoadTask())
    }

    companion object {
        private var initStarted = false
    }
}
