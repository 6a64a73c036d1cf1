package rs.lib.mp.task

import app.core.TimeUtils

/**
 * A coroutine task whose doRun() works out a value off the task's thread; the value is read once
 * the task has finished.
 */
abstract class ValueTask<T> : CoroutineTask(TimeUtils.getGlobalScope()) {
    abstract val value: T
}
