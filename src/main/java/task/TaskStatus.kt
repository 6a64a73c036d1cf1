/*
 * Holds the status of a processing task parsed from JSON, pairing the file id and task id as
 * TaskParams.
 */
package task

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelpers

class TaskStatus(
    val estimatedTime: Long,
    val taskParams: TaskParams,
    val errorCode: String?,
    val status: String?
) {
    override fun toString(): String {
        return "time=" + estimatedTime + ", " + taskParams + ", e=" + errorCode + ", s=" + status
    }

    companion object Parser {
        /**
         * Returns null when file_id is missing or task_id is absent or -1; a missing estimated
         * time defaults to 1000 ms, and status and error code may be null.
         */
        fun fromJson(json: JsonElement): TaskStatus? {
            val timeInMs = JsonHelpers.getLongOrDefault(json, "estimated_processing_time_in_milliseconds", 1000)
            val fileId = JsonHelpers.getString(json, "file_id") ?: return null
            val taskId = JsonHelpers.getLongOrDefault(json, "task_id", -1)
            if (taskId == -1L) return null
            val status = JsonHelpers.getString(json, "status")
            val errorCode = JsonHelpers.getString(json, "error_code")
            return TaskStatus(timeInMs, TaskParams(fileId, taskId), errorCode, status)
        }
    }
}
