package location

import rs.lib.mp.task.Task2

/**
 * A task that asks the platform's location service for one fix.
 */
abstract class LocationTask : Task2() {
    /**
     * The fix found, null when the task found none.
     */
    abstract fun result(): LocationFix?
}
