/*
 * Carries either mask bytes or a TaskStatus; toString prefers the byte count, then the status,
 * then the default text.
 */
package task

/**
 * Holds mask bytes or a task status.
 */
class TaskMaskData {
    var task: TaskStatus? = null
    var maskBytes: ByteArray? = null
    override fun toString(): String {
        val maskBytes = this.maskBytes
        if (maskBytes == null) {
            val task = this.task
            if (task == null) return super.toString()
            return task.toString()
        }
        return "maskBytes size " + maskBytes.size
    }
}
