/*
 * Defines the task lifecycle. start() checks whether the task is needed, calls the subclass's
 * doStart, dispatches a START event if the task is still running, and finishes the task at once
 * when it is not needed. A subclass ends the task with done() or errorFinish(); both lead to
 * finish(), which marks the task finished, calls doFinish, calls the one-shot onFinishCallback and
 * then dispatches onFinishSignal. An error can instead be sent out as an ERROR event carrying a
 * retry callback, so a listener can restart through doRetry or end the task. cancel() and start()
 * check the task's thread first. A dispose() called during start() is deferred until start()
 * returns.
 */
package rs.lib.mp.task

import app.core.Action2
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

abstract class Task2 {
    /**
     * Holds the last ERROR event dispatched by processError or retranslateOnError; retry() clears
     * it.
     */
    var errorEvent: TaskEvent? = null
        protected set
    @JvmField
    var onErrorSignal = Signal<Event2>()
    @JvmField
    var onStartSignal = Signal<Event2>()
    @JvmField
    var onProgressSignal = Signal<Event2>()
    @JvmField
    var onLabelChangeSignal = Signal<Event2>()
    @JvmField
    var onFinishSignal = Signal<Event2>()
    /**
     * Exception() records its stack trace when created, so this captures where the task was
     * constructed.
     */
    var constructionStack = Exception()
    @JvmField
    var onFinishCallback: TaskFinishCallback? = null
    protected var isDisposed = false
    var progressable = true
    var isLogEnabled = false
    var startMs = 0L
        private set
    /**
     * Computed from hashCode() on first access and kept after that.
     */
    val uin by lazy { hashCode() }
    var name: String? = null
        /**
         * The JVM accessor names are changed so the explicit getName() and setName() below do not
         * clash with them; the same applies to the other renamed getters.
         */
        @JvmName("taskName")
        get
        @JvmName("setTaskName")
        set

    fun getName(): String? = name

    fun setName(value: String?) {
        name = value
    }
    var isCancelled = false
        @JvmName("cancelled")
        get
        protected set

    fun isCancelled(): Boolean = isCancelled
    var isCancellable = true
    /**
     * Set when dispose() is called inside start(); start() then disposes the task as its last
     * step.
     */
    private var isDisposePending = false
    /**
     * Lets start() run again on a task that has already started, without an error report.
     */
    var isRestartAllowed = false

    var userCanCancel = false
        set(value) {
            field = value
        }

    var userCanRetryAfterError = false
        set(value) {
            field = value
        }

    var isFinished = false
        @JvmName("finished")
        get
        protected set

    fun isFinished(): Boolean = isFinished
    var error: RsError? = null
        @JvmName("taskError")
        get
        protected set

    fun getError(): RsError? = error
    /**
     * True only while start() runs doStart. finish() uses it to send START before FINISH when
     * doStart finishes synchronously.
     */
    private var isInsideStart: Boolean = false
    var units = 0
        protected set
    var totalUnits = 0
        protected set

    var isRunning = false
        @JvmName("running")
        get
        protected set

    fun isRunning(): Boolean = isRunning

    /**
     * Clears the error state and marks the task running and unfinished before doRetry, so the
     * subclass can finish it again.
     */
    fun retry(retry: Boolean) {
        error = null
        errorEvent = null
        isRunning = true
        isFinished = false
        doRetry(retry)
    }

    /**
     * retry=true with no stored error is only logged; otherwise the restart flag goes to retry().
     * retry=false finishes the task unless it is already finished.
     */
    val errorRetryCallback: TaskEvent.RetryCallback = object : TaskEvent.RetryCallback {
        override fun onAction(retry: Boolean, restart: Boolean) {
            if (retry) {
                if (error == null) {
                    Logger.info("Task.retry() skipped, task=" + this@Task2)
                    return
                }
                this@Task2.retry(restart)
            } else {
                if (!isFinished) finish()
            }
        }
    }

    fun hasName(): Boolean {
        return name != null
    }

    fun isStarted(): Boolean {
        return isRunning || isFinished
    }

    fun isSuccess(): Boolean {
        return isFinished && error == null && !isCancelled
    }

    val isSuccess: Boolean
        @JvmName("isSuccessful")
        get() = isSuccess()

    protected open fun log(message: String) {
        if (isLogEnabled) {
            Logger.info(super.toString() + "::" + message)
        }
    }

    /**
     * Used as the completion of an ERROR event: if no listener marked the event handled, a task
     * that is still running gets finished.
     */
    private class RetryCheckRunnable(private val event: TaskEvent, private val task: Task2) : Action2 {
        override fun run() {
            if (this.event.isHandled) return
            if (task.isRunning) task.finish()
        }
    }

    /**
     * Without userCanRetryAfterError the task finishes at once. Otherwise it finishes first only
     * when nobody listens for errors, and the ERROR event is dispatched either way. With a
     * listener present, the task stays running until the retry callback or the completion ends it.
     */
    private fun processError(e: Exception) {
        if (!userCanRetryAfterError) {
            finish()
            return
        }
        if (!onErrorSignal.hasListeners()) {
            finish()
        }
        val event = TaskEvent(TaskEvent.Type.ERROR)
        event.completion = RetryCheckRunnable(event, this)
        event.target = this
        event.retryCallback = errorRetryCallback
        errorEvent = event
        onErrorSignal.dispatch(event)
    }

    /**
     * When the parent's event was handled, the child's error is cleared; the child event is
     * finished in either case.
     */
    private class RetranslateRunnable(private val event: TaskEvent, childEvent: TaskEvent) : Action2 {
        private val childEvent: TaskEvent
        override fun run() {
            if (event.isHandled) {
                childEvent.clearError()
            }
            childEvent.finishEvent()
        }

        init {
            this.childEvent = childEvent
        }
    }

    /**
     * Passes the action on to the child's retry callback; if that is null, nothing happens.
     */
    private class ChildRetryCallback(private val childEvent: TaskEvent) : TaskEvent.RetryCallback {
        override fun onAction(retry: Boolean, restart: Boolean) {
            childEvent.retryCallback?.onAction(retry, restart)
        }
    }

    /**
     * Re-dispatches a child's error as this task's ERROR event and copies the child's error. The
     * child event's depth grows by one per level, so an error passed up through two parents ends
     * with depth raised by 2.
     */
    protected fun retranslateOnError(childEvent: TaskEvent) {
        childEvent.depth += 1
        val event = TaskEvent(TaskEvent.Type.ERROR)
        error = childEvent.task.error
        errorEvent = event
        event.target = this
        event.retryCallback = ChildRetryCallback(childEvent)
        event.completion = RetranslateRunnable(event, childEvent)
        onErrorSignal.dispatch(event)
    }

    /**
     * Fixed by start() through getNeed(). When false, doStart and doFinish are skipped and the
     * task finishes at the end of start().
     */
    protected var isNeed = true
    override fun toString(): String {
        return if (name != null) name.toString() else super.toString()
    }

    protected open fun doNeed(): Boolean {
        return true
    }

    protected open fun doDispose() {

    }

    /**
     * Cancels a running task, then invokes doDispose().
     * While start() is in progress, disposal is deferred until start() returns.
     */
    fun dispose() {
        // Cancelling first means a task with isCancellable=false throws here and is not disposed.
        if (isRunning) {
            cancel()
        }
        if (isInsideStart) {
            isDisposePending = true
            return
        }
        disposeImpl()
    }

    /**
     * A second disposal throws only in debug builds; otherwise doDispose runs again. Children are
     * dropped without being disposed, and only this task's parent reference is cleared, not the
     * parent's list.
     */
    private fun disposeImpl() {
        if (isDisposed && BuildConfig.DEBUG) {
            throw RuntimeException("task is already disposed, this=" + this)
        }
        isDisposed = true
        doDispose()
        childList.clear()
        parent = null
    }

    /**
     * Uses the worker thread when one exists, otherwise the background thread.
     */
    var threadController: ThreadController = TimeUtils.getWorkerThread() ?: TimeUtils.getBackgroundThread()
        @JvmName("taskThreadController")
        get

    fun getThreadController(): ThreadController = threadController

    /**
     * Cancels task. If task is not running, do nothing except of setting isCancelled field
     */
    fun cancel() {
        // The cancelled flag is set even when the task is not running, but a later start() clears
        // it again.
        threadController.threadCheck()
        if (!isCancellable) throw IllegalStateException("This task does not support cancel()")
        if (isCancelled) return
        isCancelled = true
        if (!isRunning) return
        // doCancel runs before finish() so the subclass can stop its work before FINISH is
        // dispatched; finish() accepts a cancelled task.
        doCancel()
        finish()
    }

    protected open fun doCancel() {}


    /**
     * Finishes the task successfully.
     */
    open fun done() {
        // Clearing the error first means a task ended through done() counts as successful unless
        // it was cancelled. A repeated call is reported and ignored.
        error = null
        if (isFinished) {
            CrashReporter.setStringKey("Task.name", name)
            CrashReporter.setBoolKey("isCancelled", isCancelled)
            CrashReporter.setBoolKey("isError", error != null)
            CrashReporter.setStringKey("task", this.toString())
            CrashReporter.recordException(IllegalStateException("Task.done() skipped because of isFinished==true"))
            return
        }
        finish()
    }

    /**
     * Use this method to finish task on error
     */
    open fun errorFinish(error: RsError) {
        log("errorFinish: $error")
        // The error is stored before processError so listeners and isSuccess() already see it.
        this.error = error
        processError(error)
    }

    /**
     * Posts errorFinish to the task's thread controller, so it can be called from other threads.
     */
    fun errorFinishThreadSafe(error: RsError) {
        threadController.runOnThread { errorFinish(error) }
    }

    protected fun finish() {
        if (this.isFinished) {
            CrashReporter.recordException(IllegalStateException("Task.finish(), already finished, name=" + this.name))
            return
        }
        // When doStart finishes synchronously, START is sent here so it comes before FINISH;
        // start() then sees isRunning false and skips its own START.
        if (this.isInsideStart) {
            val left3 = TaskEvent(TaskEvent.Type.START)
            left3.target = this
            onStartSignal.dispatch(left3)
        }
        // The task is marked finished even on the early return below, so a task finished without
        // being started or cancelled stays finished but dispatches no event.
        this.isFinished = true
        if (!this.isRunning && !this.isCancelled) {
            CrashReporter.recordException(IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=" + this.name))
            return
        }
        this.isRunning = false
        val event = TaskEvent(TaskEvent.Type.FINISH)
        event.target = this
        event.retryCallback = this.errorRetryCallback
        // doFinish is skipped for a task that was not needed. If it throws, the exception is
        // reported and rethrown, so neither the callback nor the signal runs.
        if (isNeed) {
            try {
                doFinish(event)
            } catch (e: Exception) {
                CrashReporter.recordException(e)
                throw e
            }
        }
        if (BENCH_ALL_TASKS_TIME) {
            Logger.info("Task.finish() " + this + ", time=" + (TimeUtils.currentTimeMillis() - this.startMs))
        }
        val callback = this.onFinishCallback
        if (callback != null) {
            callback.onFinish(event)
        }
        // Cleared after the call, so the callback runs at most once per finish.
        this.onFinishCallback = null
        this.onFinishSignal.dispatch(event)
    }

    var parent: Task2? = null
        private set
    private val childList = ArrayList<Task2>()
    val children: List<Task2>
        get() = childList

    /**
     * The task is not removed from any previous parent's list.
     */
    fun addChild(task: Task2) {
        childList.add(task)
        task.parent = this
    }

    fun removeChild(child: Task2?) {
        if (child == null) return
        // A child that is not found is reported, but its parent reference is still cleared.
        if (!childList.remove(child)) {
            CrashReporter.recordException(IllegalStateException("child not found, parent=$this, child=$child"))
        }
        child.parent = null
    }

    fun interface TaskFinishCallback {
        fun onFinish(e: TaskEvent)
    }

    protected class FinishCallbackAdapter(private val callback: (TaskEvent) -> Unit) : TaskFinishCallback {
        override fun onFinish(e: TaskEvent) {
            callback(e)
        }
    }

    /**
     * Wraps the lambda into onFinishCallback. Setting the same lambda again does nothing, and null
     * clears both.
     */
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null
        set(value) {
            if (field == value) return
            field = value
            onFinishCallback = if (value == null) null else FinishCallbackAdapter(value)
        }

    /**
     * Calls back at once if the task has already finished; otherwise waits for onFinishSignal.
     */
    fun runWhenFinished(callback: (Task2) -> Unit) {
        if (this.isFinished) {
            callback(this)
            return
        }
        this.onFinishSignal.add { callback(this) }
    }

    /**
     * Stores the counts before dispatching, so listeners can read units and totalUnits from the
     * task.
     */
    fun progress(units: Int, totalUnits: Int) {
        this.units = units
        this.totalUnits = totalUnits
        doProgress(units.toFloat(), totalUnits.toFloat())
        val event = TaskEvent(TaskEvent.Type.PROGRESS)
        event.target = this
        event.units = units
        event.totalUnits = totalUnits
        onProgressSignal.dispatch(event)
    }

    /**
     * Starts task and dispatches the start signal; the finish signal follows when the task finishes.
     */
    fun start() {
        // Starting twice without isRestartAllowed throws when asserts are enabled; otherwise it is
        // reported and the start goes ahead.
        if (isStarted() && !isRestartAllowed) {
            CrashReporter.setStringKey("Task.name", name)
            CrashReporter.setBoolKey("isCancelled", isCancelled)
            CrashReporter.setBoolKey("isError", error != null)
            CrashReporter.setStringKey("task", this.toString())
            val e = IllegalStateException("Task has already been started")
            if (BuildConfig.ASSERTS_ENABLED) throw e
            CrashReporter.recordException(e)
        }
        threadController.threadCheck()
        if (BENCH_ALL_TASKS_TIME) {
            Logger.info("Task.start(), $this")
        }
        startMs = TimeUtils.currentTimeMillis()
        error = null
        if (isCancelled) isCancelled = false
        if (isFinished) {
            isFinished = false
        }
        // With isRunning still false, this asks doNeed(). If a running task is restarted,
        // isRunning is true, so the earlier decision is kept.
        isNeed = getNeed()
        val need = isNeed
        isRunning = true
        isInsideStart = true
        if (need) {
            doStart()
        }
        // Skipped when finish() has already run inside doStart, because finish() sent START
        // itself.
        if (this.isRunning) {
            val startEvent = TaskEvent(TaskEvent.Type.START)
            startEvent.target = this
            onStartSignal.dispatch(startEvent)
        }
        isInsideStart = false

        // In case we don't need the task, finish it.
        if (!isNeed) {
            // isRunning is still true here, so finish() goes ahead and sends FINISH, skipping
            // doFinish.
            finish()
        }
        // Carries out a dispose() that was requested while doStart was running.
        if (isDisposePending) {
            disposeImpl()
        }
    }

    /**
     * Whether the task needs to run.
     */
    fun getNeed(): Boolean {
        // While the task is running, this returns the decision fixed at start; otherwise it asks
        // doNeed().
        return if (isRunning) isNeed else doNeed()
    }

    /**
     * override this with own implementation
     */
    protected abstract fun doStart()

    var label: String? = null
        set(value) {
            // Every assignment dispatches a LABEL event, even if the value has not changed.
            field = value
            val event = TaskEvent(TaskEvent.Type.LABEL)
            event.target = this
            onLabelChangeSignal.dispatch(event)
        }

    protected open fun doFinish(e: TaskEvent) {}
    protected fun doProgress(units: Float, totalUnits: Float) {

    }

    protected open fun doRetry(retry: Boolean) {}

    companion object {
        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"
        /**
         * When true, start and finish are logged, and finish logs milliseconds since startMs; for
         * example, a start at 1000 and a finish at 1250 log time=250.
         */
        @JvmField
        var BENCH_ALL_TASKS_TIME = false
    }
}
