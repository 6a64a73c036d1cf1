package app.skyinference

import app.io.StreamSource
import obrorio.ObroRioInferenceServerTask
import obrorio.PreparePhotoForInferenceTask
import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.task.CompositeTask
import task.TaskStatus
import task.TaskParams

/**
 * The sky mask of a photo, worked out by the inference server: the photo is prepared (scaled
 * down, turned upright, JPEG) and uploaded, or, with [TaskParams], a task the server already
 * runs is polled again.
 */
class ObroRioInferenceTask private constructor(
    private val source: StreamSource?,
    private val params: TaskParams?
) : CompositeTask() {

    constructor(source: StreamSource) : this(source, null)

    constructor(params: TaskParams) : this(null, params)

    private var serverTask: ObroRioInferenceServerTask? = null

    /**
     * The mask bytes the server sent; null until it has answered, or when it failed.
     */
    fun getMaskBytes(): ByteArray? = serverTask?.maskBytes

    /**
     * The server task's last status (its file id and time name the result on the server).
     */
    fun getServerTaskStatus(): TaskStatus? = serverTask?.status

    override fun doInit() {
        if (params != null) {
            startServerTask(ObroRioInferenceServerTask(params))
            return
        }
        val prepareTask = PreparePhotoForInferenceTask(checkNotNull(source), MAX_PHOTO_SIZE)
        prepareTask.onFinishSignal.add { _: Event2 ->
            if (isCancelled) return@add
            val bytes = prepareTask.bytes
            if (bytes == null) {
                errorFinish(RsError("photoPrepareError", null, null))
                return@add
            }
            startServerTask(ObroRioInferenceServerTask(bytes))
        }
        add(prepareTask, true)
    }

    private fun startServerTask(task: ObroRioInferenceServerTask) {
        serverTask = task
        add(task)
    }

    companion object {
        /**
         * The longer side of the photo sent to the server, in pixels.
         */
        private const val MAX_PHOTO_SIZE = 512
    }
}
