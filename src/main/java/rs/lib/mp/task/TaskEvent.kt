package rs.lib.mp.task

import app.core.Action2
import rs.lib.mp.event.Event2

/**
 * Event of a task's lifecycle; its target is the task. An error event may be handled by a
 * listener, which later answers through [retryCallback]; the completion runs once the event is
 * dispatched.
 */
class TaskEvent(val kind: Type) : Event2(kind.name.lowercase()) {
    enum class Type {
        START, PROGRESS, LABEL, ERROR, FINISH
    }

    fun interface RetryCallback {
        fun onAction(retry: Boolean, restart: Boolean)
    }

    var isHandled = false
    var completion: Action2? = null
    var retryCallback: RetryCallback? = null
    var depth = 0
    var units = 0
    var totalUnits = 0

    val task: Task2
        @JvmName("task")
        get() = target as Task2

    fun getTask(): Task2 = task

    val progress: Int
        get() = units

    val total: Int
        get() = totalUnits

    /**
     * Marks the error as taken care of (a parent's re-dispatch of it was handled): the task keeps
     * its error and waits for the answer through [retryCallback] instead of finishing.
     */
    fun clearError() {
        isHandled = true
    }

    /**
     * Runs the completion once; later calls do nothing.
     */
    fun finishEvent() {
        val action = completion ?: return
        completion = null
        action.run()
    }

    override fun doDispatchComplete() {
        finishEvent()
    }
}
