package task

/**
 * A task of the sky mask server: the id of its file and its own id.
 */
class TaskParams(val fileId: String, val taskId: Long) {

    override fun toString(): String {
        return "f=" + fileId + ", t=" + taskId
    }
}
