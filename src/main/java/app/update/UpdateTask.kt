package app.update

import rs.lib.mp.task.Task2

/**
 * Asks the store whether an update is available; the answer is the task's result.
 */
abstract class UpdateTask : Task2() {
    private var result: UpdateInfo? = null

    fun setResult(info: UpdateInfo) {
        result = info
    }

    fun getResult(): UpdateInfo? = result
}
