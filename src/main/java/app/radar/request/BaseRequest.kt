package app.radar.request

import rs.lib.mp.event.Signal

/**
 * A job for the radar's request manager: execute() runs it on a worker thread, sets data and
 * isSuccess, marks it active and dispatches onComplete.
 */
abstract class BaseRequest<T> {
    var data: T? = null
    var isSuccess: Boolean = false
    var isActive: Boolean = false
    val onComplete: Signal<Boolean?> = Signal()

    abstract fun execute()
}
