package rs.lib.mp.task

/**
 * A group of tasks run together; see [CompositeTask].
 */
open class TaskGroup : CompositeTask()
