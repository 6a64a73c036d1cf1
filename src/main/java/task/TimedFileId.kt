package task

/**
 * In TaskStatus, timestamp holds the task id.
 */
class TimedFileId(val fileId: String, val timestamp: Long) {

    override fun toString(): String {
        return "f=" + fileId + ", t=" + timestamp
    }
}
