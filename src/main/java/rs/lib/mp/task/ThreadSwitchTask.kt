package rs.lib.mp.task

/**
 * Follows a task of another thread from this one: starts it on its thread unless it runs already,
 * and finishes here as it finishes there.
 */
class ThreadSwitchTask(target: Task2, name: String) : ThreadedTask(target.threadController, TaskBuilder { target }) {
    init {
        this.name = name
    }
}
