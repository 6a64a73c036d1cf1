/*
 * Runs an optional action with the task itself when the task starts.
 */
package rs.lib.mp.task

class ActionTask(private val action: TaskAction? = null) : Task2() {
    override fun doStart() {
        action?.run(this)
    }

    fun interface TaskAction {
        fun run(task: ActionTask)
    }
}
