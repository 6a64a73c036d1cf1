package rs.lib.mp.task

/**
 * Builds a task where it is to run.
 */
fun interface TaskBuilder {
    fun build(): Task2
}
