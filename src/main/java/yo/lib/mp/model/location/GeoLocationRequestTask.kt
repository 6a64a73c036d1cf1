package yo.lib.mp.model.location

import app.time.IdleTimer
import location.LocationFix
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2

/**
 * Finds where the device is: a fix from the geo location monitor's location service, then that
 * place's info from the location server ([LocationInfoDownloadTask]), which the monitor learns
 * ([GeoLocationMonitor.locationInfoKnown]) and [locationInfo] holds.
 *
 * The fix is the service's last known one; without one, a fast detection fails at once, else the
 * task waits for the service's next fix. With [timeoutMs] above 0 the task fails after that time.
 */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task2() {
    var fastDetection = false
    var timeoutMs = 0L

    var locationInfo: LocationInfo? = null
        private set

    private var fixTask: Task2? = null
    private var infoTask: LocationInfoDownloadTask? = null
    private var timer: IdleTimer? = null
    private var isWaitingForFix = false

    private val onTimeout = EventListener<Event> {
        if (isRunning) errorFinish(RsError("timeout", "Location detection timed out"))
    }

    private val onFix = EventListener<LocationFix> { fix -> fixReady(fix) }

    override fun doStart() {
        if (timeoutMs > 0) {
            val timer = IdleTimer(timeoutMs, 1)
            timer.onTick.add(onTimeout)
            timer.start()
            this.timer = timer
        }
        val service = monitor.locationService
        val task = service.newLocationTask()
        task.onFinishSignal.add {
            if (!isRunning) return@add
            val fix = task.result()
            when {
                fix != null -> fixReady(fix)
                fastDetection -> errorFinish(RsError("error", "Location unknown"))
                else -> {
                    isWaitingForFix = true
                    service.locationSignal.add(onFix)
                    monitor.startServiceMonitoring()
                }
            }
        }
        fixTask = task
        task.start()
    }

    private fun fixReady(fix: LocationFix) {
        stopWaitingForFix()
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(fix.latitude.toFloat(), fix.longitude.toFloat()))
        task.onFinishCallback = TaskFinishCallback {
            if (!isRunning) return@TaskFinishCallback
            val info = task.info
            val error = task.error
            if (info == null) {
                errorFinish(error ?: RsError("error", "Location info missing"))
                return@TaskFinishCallback
            }
            monitor.locationInfoKnown(fix.latitude, fix.longitude, fix.altitude, fix.accuracy, info)
            locationInfo = info
            done()
        }
        infoTask = task
        task.start()
    }

    private fun stopWaitingForFix() {
        if (!isWaitingForFix) return
        isWaitingForFix = false
        val service = monitor.locationService
        service.locationSignal.remove(onFix)
        monitor.stopServiceMonitoring()
    }

    override fun doCancel() {
        stopWaitingForFix()
        infoTask?.cancel()
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        stopWaitingForFix()
        timer?.dispose()
        timer = null
    }
}
