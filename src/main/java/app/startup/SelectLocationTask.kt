/*
 * Selects a location as a task group: it hides the landscape host, resolves the location id on the
 * background thread, uses cached location info or downloads it, then loads current weather, picks
 * the landscape id and selects the location. A finish callback then applies the moment model and,
 * only when the landscape id changed, adds a landscape load child that doFinish installs into the
 * host. Fields carry the download, chosen landscape id and loaded landscape between these steps.
 */
package app.startup

import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.ThreadTask
import app.core.Action2
import app.core.TimeUtils
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeLoadTaskFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask

class SelectLocationTask(private val location: Location, private val landscapeHost: LandscapeHost, locationId: String) :
    TaskGroup() {
    /**
     * Holds the constructor's id unchanged; the id resolved in doInit is used only for the info
     * lookup and download.
     */
    val resolvedLocationId: String
    var landscapeIdOverride: String? = null
    /**
     * Set in loadWeather, which in both the cached and download paths runs before
     * taskFinishCallback reads it.
     */
    private lateinit var resolvedLandscapeId: String
    /**
     * Non-null only when a new landscape is loading; doFinish then puts it into the host.
     */
    private var landscape: LandscapeLoadTask? = null
    /**
     * The in-flight download, cleared by finishListener, so doFinish can cancel it only while it
     * runs.
     */
    private var locationInfoTask: LocationInfoDownloadTask? = null
    private val finishListener: EventListener<Event2> = object : EventListener<Event2> {

        override fun onEvent(event: Event2) {
            var task = (event as TaskEvent).getTask()
            // Removing itself makes the listener fire once per download.
            task.onFinishSignal.removeListener(this)
            locationInfoTask = null
            if (!task.isSuccess()) {
                return
            }
            loadWeather()
            val owner = this@SelectLocationTask
            // Posted to the owner thread and guarded by isRunning, so a stopped group gets no
            // landscape child.
            owner.threadController.post { if (owner.isRunning) taskFinishCallback.onFinish(event as TaskEvent) }
        }
    }

    init {
        userCanCancel = true
        setName("SelectLocationTask, locationId=$locationId")
        resolvedLocationId = locationId

    }

    /**
     * The last child can end on its own thread (the weather load's, where the landscape stays the
     * same): the task ends on the thread that made it, where the landscape host and the task's
     * listeners live.
     */
    override fun done() = onOwnThread { super.done() }

    override fun errorFinish(error: RsError) = onOwnThread { super.errorFinish(error) }

    private fun onOwnThread(finish: () -> Unit) {
        // On another thread the finish is posted and skipped if the task stopped running
        // meanwhile.
        if (threadController.isOwnerThread()) finish() else threadController.post { if (isRunning) finish() }
    }

    protected override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A cancelled task leaves the host hidden; an errored one shows it but keeps the old
        // landscape.
        if (isCancelled()) {
            if (locationInfoTask != null) {
                TimeUtils.getBackgroundThread().post {
                    // Re-read on the background thread, since finishListener may have cleared the
                    // field by then.
                    val task = locationInfoTask
                    if (task != null && task.isRunning) {
                        task.cancel()
                    }
                }
            }
            return
        }
        landscapeHost.setVisible(true)
        if (getError() != null) {
            return
        }
        if (landscape != null) {
            landscapeHost.landscape = landscape!!.landscape
        }
    }

    protected override fun doInit() {
        super.doInit()
        var cached = false
        val task = ThreadTask(TimeUtils.getBackgroundThread(), object : Action2 {
            override fun run() {
                val id = YoModel.locationManager.resolveId(resolvedLocationId)
                if (id == null) {
                    // An unresolvable id fails the thread task, and nothing further is scheduled.
                    throw IllegalStateException("Required value was null.")
                }
                // Cached info skips the download; the cached flag lets the finish callback
                // continue from here.
                if (LocationInfoCollection.getOrNull(id) != null) {
                    loadWeather()
                    cached = true
                } else {
                    val request = ServerLocationInfoRequest(id)
                    request.clientItem = "SelectLocationTask"
                    val locationInfoTask = LocationInfoDownloadTask(request)
                    locationInfoTask.setName("LocationInfoDownloadTask from SelectLocationTask")
                    locationInfoTask.onFinishSignal.addListener(this@SelectLocationTask.finishListener)
                    add(locationInfoTask, true)
                    this@SelectLocationTask.locationInfoTask = locationInfoTask
                }
            }
        })
        task.onFinishCallback = object : Task2.TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // In the download path the continuation comes from finishListener instead.
                if (cached) taskFinishCallback.onFinish(event)
            }
        }
        add(task)
    }

    protected override fun doStart() {
        // Hidden before any child starts; only doFinish shows it again.
        landscapeHost.setVisible(false)
        super.doStart()
    }

    private fun loadWeather() {
        TimeUtils.getBackgroundThread().assertThread()
        val model = YoModel
        val request = model.locationManager.createWeatherRequest(resolvedLocationId, "current")
        request.clientItem = "selectLocationTask"
        val task = WeatherLoadTask(request)
        task.setName(task.getName() + " from onLocationInfoKnown.SelectLocationTask")
        // Weather gets two seconds and no user retry.
        task.setTimeoutMs(2000)
        task.userCanRetryAfterError = false
        add(task, true)
        val landscapeManager = model.landscapeManager
        val landscapeIdOverride = this.landscapeIdOverride
        // An override set before loadWeather runs replaces the landscape resolved for the
        // location.
        if (landscapeIdOverride != null) {
            resolvedLandscapeId = landscapeIdOverride
        } else {
            resolvedLandscapeId = landscapeManager.resolveLandscapeIdForLocationId(resolvedLocationId)
        }
        location.select(resolvedLocationId)
    }

    private val taskFinishCallback: Task2.TaskFinishCallback = object : Task2.TaskFinishCallback {
        override fun onFinish(event: TaskEvent) {

            if (!event.getTask().isSuccess()) {
                return
            }
            landscape = null
            val id =
                landscapeHost.landscape.requireInfo().id
            // Reset only when the landscape changes, before the moment model is applied.
            if (resolvedLandscapeId != id) {
                landscapeHost.resetLandscape()
            }
            val context = landscapeHost.context
            val momentModel = context.momentModel
            momentModel.location.apply()
            momentModel.apply()
            // Same landscape: no load task, so landscape stays null and doFinish keeps the host's
            // landscape.
            if (resolvedLandscapeId == id) {
                return
            }
            val task = LandscapeLoadTaskFactory.create(
                context,
                resolvedLandscapeId
            )
            add(task, true)
            landscape = task
        }
    }

}
