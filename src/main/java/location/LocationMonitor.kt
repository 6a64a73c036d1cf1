/*
 * Base class for location sources: subclasses build location tasks and react through the protected
 * hooks, while this class keeps the shared state. The result of a finished task, or any fix a
 * subclass passes to dispatchLocation, is stored as lastLocation and then sent on locationSignal;
 * errors go out on errorSignal. High accuracy is reference counted, so onHighAccuracyChanged fires
 * only when the count moves between zero and one. startMonitoring and stopMonitoring must
 * alternate, and dispose runs onDispose before stopping monitoring that is still running.
 */
package location

import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

abstract class LocationMonitor : LocationService {
    companion object {
        @JvmField
        var debugEnabled = false

        @JvmField
        var testMode = false
    }

    private class FinishCallback(
        private val task: LocationTask,
        private val monitor: LocationMonitor,
    ) : Task2.TaskFinishCallback {
        /**
         * A task that finishes without a result dispatches nothing, so lastLocation keeps its
         * previous value.
         */
        override fun onFinish(event: TaskEvent) {
            val location = task.result() ?: return
            monitor.dispatchLocation(location)
        }
    }

    val locationSignal = Signal<LocationFix>()
    val errorSignal = Signal<RsError>()

    private var highAccuracyRequestCount = 0
    var highAccuracy: Boolean = false

    var lastLocation: LocationFix? = null
        private set

    var monitoring = false
        private set

    private var disposed = false

    protected val hasHighAccuracyRequests: Boolean
        get() = highAccuracyRequestCount > 0

    fun newLocationTask(): LocationTask {
        val task = buildLocationTask()
        task.onFinishCallback = FinishCallback(task, this)
        return task
    }

    fun dispose() {
        disposed = true
        onDispose()
        if (monitoring) {
            stopMonitoring()
        }
    }

    fun releaseHighAccuracy() {
        // Each release must pair with an earlier requestHighAccuracy; an unmatched release throws
        // IllegalStateException instead of letting the count go negative.
        check(highAccuracyRequestCount != 0) { "highAccuracyRequestCount is 0" }
        highAccuracyRequestCount -= 1
        if (highAccuracyRequestCount == 0) {
            onHighAccuracyChanged()
        }
    }

    fun requestHighAccuracy() {
        highAccuracyRequestCount += 1
        if (highAccuracyRequestCount == 1) {
            onHighAccuracyChanged()
        }
    }

    fun startMonitoring() {
        check(!monitoring) { "already monitoring" }
        monitoring = true
        onStartMonitoring()
    }

    fun stopMonitoring() {
        check(monitoring) { "monitoring is already stopped" }
        monitoring = false
        onStopMonitoring()
    }

    protected abstract fun buildLocationTask(): LocationTask

    protected abstract fun onDispose()

    protected abstract fun onHighAccuracyChanged()

    protected abstract fun onStartMonitoring()

    protected abstract fun onStopMonitoring()

    protected fun dispatchLocation(location: LocationFix) {
        lastLocation = location
        locationSignal.dispatch(location)
    }

    protected fun dispatchError(error: RsError) {
        errorSignal.dispatch(error)
    }
}
