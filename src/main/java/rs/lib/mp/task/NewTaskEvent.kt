package rs.lib.mp.task

import rs.lib.mp.event.Event2

/**
 * Tells that a task has been launched.
 */
class NewTaskEvent(@JvmField val task: Task2) : Event2("newTask")
