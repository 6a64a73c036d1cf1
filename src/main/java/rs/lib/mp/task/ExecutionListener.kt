package rs.lib.mp.task

/**
 * The two halves of a coroutine task's run: the body, run on the coroutine's dispatcher, and
 * the finish, run back on the task's thread.
 */
abstract class ExecutionListener {
    abstract fun runOnThread()

    abstract fun onFinish()

    fun runAsync() {
        runOnThread()
    }

    fun run() {
        onFinish()
    }
}
