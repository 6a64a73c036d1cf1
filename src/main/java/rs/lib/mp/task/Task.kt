package rs.lib.mp.task

import app.core.TimeUtils

/**
 * A coroutine task whose doRun() works out a result off the task's thread; the result is read once
 * the task has finished.
 */
abstract class Task<T> : CoroutineTask(TimeUtils.getGlobalScope()) {
    abstract val result: T
}
