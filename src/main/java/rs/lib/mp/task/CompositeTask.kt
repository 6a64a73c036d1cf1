package rs.lib.mp.task

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Event2

/**
 * Runs child tasks and finishes once all of them have finished. A "parallel" child starts as soon
 * as the group runs; a "successive" child starts only after every child added before it has
 * finished. A retryable child's error event goes up as the group's own, with the child's retry; a
 * child that finishes with an error finishes the group with that error; cancelling the group cancels
 * its running children; the group's progress is the sum of its unfinished children's. A watcher
 * group is handed tasks that run already: it starts none of them, runs while any of them runs and
 * may run again for later ones.
 */
open class CompositeTask : Task2() {
    private val waitingTasks = ArrayList<Task2>()
    private val disposedOnFinish = HashSet<Task2>()

    /**
     * True while doInit adds the children; they start after it, so that one finishing at once
     * does not finish the group before the others are added.
     */
    private var isInitializing = false

    @JvmField
    var isWatcher = false

    fun setWatcher(value: Boolean) {
        isWatcher = value
    }

    private val childFinishListener = EventListener<Event2> { e ->
        onChildFinish((e as TaskEvent).task)
    }

    private val childErrorListener = EventListener<Event2> { e -> retranslateOnError(e as TaskEvent) }

    /**
     * The group's progress is the sum of its unfinished children's.
     */
    private val childProgressListener = EventListener<Event2> {
        var sumUnits = 0
        var sumTotalUnits = 0
        for (child in children) {
            sumUnits += child.units
            sumTotalUnits += child.totalUnits
        }
        progress(sumUnits, sumTotalUnits)
    }

    /**
     * Adds a child; with dispose the child is disposed once it finishes. A child added to a
     * running group starts at once, unless it is a successive one that waits for earlier children.
     */
    @JvmOverloads
    fun add(task: Task2, dispose: Boolean = false, mode: String = PARALLEL) {
        if (task.isFinished && !task.isRunning) return
        addChild(task)
        if (dispose) disposedOnFinish.add(task)
        task.onFinishSignal.add(childFinishListener)
        task.onProgressSignal.add(childProgressListener)
        // a retryable child's error events go up as the group's own, with the child's retry
        if (task.userCanRetryAfterError) task.onErrorSignal.add(childErrorListener)
        if (mode == SUCCESSIVE) {
            // children holds the unfinished ones, in the order they were added
            if (children.first() !== task) {
                waitingTasks.add(task)
                return
            }
        }
        if (isWatcher && !isRunning) {
            isRestartAllowed = true
            start()
            return
        }
        if (isRunning && !isInitializing) startChild(task)
    }

    /**
     * Takes a child out of the group without waiting for it; a child that has finished is out
     * already.
     */
    fun remove(task: Task2) {
        if (!children.contains(task)) return
        task.onFinishSignal.remove(childFinishListener)
        task.onErrorSignal.remove(childErrorListener)
        task.onProgressSignal.remove(childProgressListener)
        waitingTasks.remove(task)
        disposedOnFinish.remove(task)
        removeChild(task)
        val next = waitingTasks.firstOrNull()
        if (next != null && children.first() === next) {
            waitingTasks.removeAt(0)
            if (isRunning && !isInitializing) startChild(next)
        }
        if (isRunning && !isInitializing && children.isEmpty()) done()
    }

    /**
     * Called on start, before the children start; subclasses add their children here.
     */
    protected open fun doInit() {}

    /**
     * Called when a child has finished, before the group decides whether it is done.
     */
    protected open fun doChildFinish(childTask: Task2) {}

    override fun doStart() {
        isInitializing = true
        try {
            doInit()
        } finally {
            isInitializing = false
        }
        for (child in ArrayList(children)) {
            if (!isRunning) return
            if (waitingTasks.contains(child) || !children.contains(child)) continue
            startChild(child)
        }
        if (isRunning && children.isEmpty()) done()
    }

    override fun doCancel() {
        waitingTasks.clear()
        for (child in ArrayList(children)) {
            child.onFinishSignal.remove(childFinishListener)
            child.onErrorSignal.remove(childErrorListener)
            child.onProgressSignal.remove(childProgressListener)
            // a child that runs on another thread (a location switch's weather load) is cancelled there
            if (child.isRunning && child.isCancellable) child.threadController.runOnThread { if (child.isRunning) child.cancel() }
            removeChild(child)
        }
    }

    private fun startChild(task: Task2) {
        if (isWatcher) return
        if (!task.isRunning) task.start()
    }

    private fun onChildFinish(task: Task2) {
        task.onFinishSignal.remove(childFinishListener)
        task.onErrorSignal.remove(childErrorListener)
        task.onProgressSignal.remove(childProgressListener)
        // a child's own finish callback may have taken it out already (the town's actors preload)
        if (children.contains(task)) removeChild(task)
        val error = task.error
        if (disposedOnFinish.remove(task)) task.dispose()
        // the first waiting successive child starts once no child added before it is left
        val next = waitingTasks.firstOrNull()
        if (next != null && children.first() === next) {
            waitingTasks.removeAt(0)
            if (isRunning) startChild(next)
        }
        doChildFinish(task)
        if (!isRunning) return
        if (error != null) {
            // an error already passed up finishes the group without a second error event
            if (error === this.error && errorEvent != null) finish() else errorFinish(error)
            return
        }
        if (children.isEmpty()) done()
    }
}
