/*
 * Combines the current and forecast weather of one location: it listens to both parts' change and
 * new-task signals. Each change sets a flag on a pending delta, which apply sends through onChange
 * on the location's thread and then clears. Load tasks started by either part are gathered into
 * one TaskGroup on the background thread, which announces itself on onNewTask when it starts and
 * clears itself when it finishes. Delta methods assert the location's thread, while loading and
 * location-change methods assert the background thread.
 */
package yo.lib.mp.model.location.weather

import app.core.ThreadUtils as Threads
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDelta

class LocationWeather(private val location: Location) {
    var onChange = Signal<Event2>()
    var onNewTask = Signal<Event2>()
    @JvmField
    var current: CurrentWeather
    @JvmField
    var forecast: ForecastWeather
    /**
     * Group that gathers the load tasks of both parts; it is reset to null on finish, so the next
     * launch builds a new group.
     */
    var weatherTask: TaskGroup? = null

    /**
     * Pending change flags; null means nothing has changed since the last apply.
     */
    private var myDelta: LocationWeatherDelta? = null
    private val myWeatherUpdateWatcher = TaskGroup().apply {
        // Watches the weather's update tasks, which run on the background thread.
        threadController = Threads.getBackgroundThread()
        name = "WeatherReady"
        setWatcher(true)
    }


    private val onCurrentTaskLaunch = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            val e = event as NewTaskEvent
            handleWeatherLoadTaskLaunch(e.task)
        }
    }

    private val onCurrentChange = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            // Each part's change is published at once, so a delta usually carries a single flag.
            requestDelta().current = true
            apply()
        }
    }

    private val onForecastTaskLaunch = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            val e = event as NewTaskEvent
            handleWeatherLoadTaskLaunch(e.task)
        }
    }

    private val onForecastChange = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            requestDelta().forecast = true
            apply()
        }
    }

    init {
        current = CurrentWeather(location)
        forecast = ForecastWeather(location)

        current.onNewTask.addListener(onCurrentTaskLaunch)
        current.onChange.addListener(onCurrentChange)

        forecast.onNewTask.addListener(onForecastTaskLaunch)
        forecast.onChange.addListener(onForecastChange)
    }

    fun apply() {
        location.threadController.assertThread()

        val myDelta = this.myDelta ?: return
        val e = Event(Event2.changeType(), myDelta)
        // The field is cleared before dispatch, so a listener that calls requestDelta starts a new
        // delta instead of altering the one being delivered.
        this.myDelta = null
        onChange.dispatch(e)
    }

    fun dispose() {
        current.onNewTask.removeListener(onCurrentTaskLaunch)
        current.onChange.removeListener(onCurrentChange)

        current.dispose()

        forecast.onNewTask.removeListener(onForecastTaskLaunch)
        forecast.onChange.removeListener(onForecastChange)

        forecast.dispose()

        // Cancelling is posted to the background thread, where weatherTask is created and managed.
        Threads.getBackgroundThread().post {
            val task = weatherTask ?: return@post
            if (task.isRunning) {
                task.cancel()
            }
        }
    }

    fun getDelta(): LocationWeatherDelta? {
        location.threadController.assertThread()
        return myDelta
    }

    fun handleWeatherLoadTaskLaunch(loadTask: Task2) {
        Threads.getBackgroundThread().assertThread()
        var weatherTask = this.weatherTask
        if (weatherTask == null) {
            weatherTask = TaskGroup()
            weatherTask.label = "Location Weather load"
            weatherTask.name = weatherTask.label
            this.weatherTask = weatherTask
        }
        // A task that arrives after the group has finished, but before onFinish clears the field,
        // is not added.
        if (weatherTask.isFinished) return

        weatherTask.add(loadTask, true)

        // When the group is already running, the task simply joins it; listeners are attached and
        // start is called only on the first launch.
        if (weatherTask.isRunning) return

        val onStart = object : EventListener<Event2> {
            override fun onEvent(event: Event2) {
                onNewTask.dispatch(NewTaskEvent(weatherTask))
            }
        }
        val onFinish = object : EventListener<Event2> {
            override fun onEvent(event: Event2) {
                // onStart is removed in case the group finishes without it having fired.
                weatherTask.onStartSignal.removeListener(onStart)
                this@LocationWeather.weatherTask = null
            }
        }

        weatherTask.onStartSignal.addOnceListener(onStart)
        weatherTask.onFinishSignal.addOnceListener(onFinish)
        weatherTask.start()
    }

    fun loadWeather(setSense : Boolean) {
        Threads.getBackgroundThread().assertThread()

        current.loadWeather(setSense)
        forecast.loadWeather(setSense)
    }

    fun locationInfoChange(delta: LocationInfoDelta) {
        Threads.getBackgroundThread().assertThread()

        // Returns when landscape is set and all is not, even if other flags are also set; every
        // other combination makes both parts handle a location change.
        if (!delta.all && delta.landscape) return

        current.locationChange()
        forecast.locationChange()
    }

    fun locationSelected() {
        Threads.getBackgroundThread().assertThread()

        current.locationChange()
        forecast.locationChange()
    }

    fun requestDelta(): LocationWeatherDelta {
        location.threadController.assertThread()
        if (myDelta == null) {
            myDelta = LocationWeatherDelta()
        }

        // Repeated calls before apply return the same instance, so flags from both parts add up.
        return myDelta!!
    }

    /**
     * Adds the task to the weather update watcher.
     */
    fun weatherUpdateStart(task: Task2) {
        Threads.getBackgroundThread().assertThread()
        myWeatherUpdateWatcher.add(task)
    }
}
