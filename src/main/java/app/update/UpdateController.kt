package app.update

import android.app.Activity
import rs.lib.mp.event.Signal

/**
 * Runs the store's in-app update: asks for the update info, starts the update flow and reports
 * the install states of the flow on [updateStateEvents].
 */
abstract class UpdateController {
    fun interface StatusListener {
        fun onStatus(status: Int)
    }

    val updateStateEvents = Signal<Int>()

    /**
     * Where the subclass reports each install state.
     */
    protected val listener = StatusListener { status -> updateStateEvents.dispatch(status) }

    abstract fun completeUpdate()

    abstract fun stopListening()

    abstract fun createInfoTask(): UpdateTask

    abstract fun startUpdateFlow(appUpdateInfo: UpdateInfo, flags: Int, activity: Activity, requestCode: Int)

    abstract fun cancel()
}
