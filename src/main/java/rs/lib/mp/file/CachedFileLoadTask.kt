/*
 * Loads a url's file into dir by attaching to one shared FileTask per url instead of loading it
 * again. doStart looks the url up in MasterTaskRegistry, creating and configuring a new master
 * through builder when none is found. It then subscribes three listeners that copy the master's
 * progress, error and finish into this task, and starts the master if it is not running. doFinish
 * unsubscribes the same listener objects. Construction and start must both happen on the
 * background thread.
 */
package rs.lib.mp.file

import app.core.TimeUtils
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Ensures that a file is loaded only once even if there are multiple requests:
 * tasks for the same url share one master task from [MasterTaskRegistry].
 */
open class CachedFileLoadTask(@JvmField val url: String, @JvmField val dir: LocalDirectory, val builder: FileTask.Factory = FileTask.Factory { FileTask() }) : Task2() {
    @JvmField
    var manual: Boolean = false
    var localUrl: String? = null
        private set
    var resultFile: LocalDirectory? = null
    var masterTask: FileTask? = null
    @JvmField
    var extraLoadDir: LocalDirectory? = null

    init {
        TimeUtils.getBackgroundThread().assertThread()
    }

    override fun doFinish(e: TaskEvent) {
        val masterTask = this.masterTask
        if (masterTask != null) {
            masterTask.onProgressSignal.removeListener(onMasterProgress)
            masterTask.onErrorSignal.removeListener(onMasterError)
            masterTask.onFinishSignal.removeListener(onMasterFinish)
        }
    }

    override fun doStart() {
        TimeUtils.getBackgroundThread().assertThread()
        val fileName = checkNotNull(PathUtils.getLastSegment(url))
        localUrl = "file://${LocalDirectory(this.dir.absolutePath, fileName).absolutePath}"
        var masterTask: FileTask? = MasterTaskRegistry.getTaskByUrl(url)
        this.masterTask = masterTask
        if (masterTask == null) {
            masterTask = builder.create()
            masterTask.init(this)
            masterTask.fallbackFile = this.extraLoadDir
            this.masterTask = masterTask
            masterTask.manual = this.manual

        } else if (masterTask.error != null) {
            val errorEvent = masterTask.errorEvent
            if (errorEvent == null) {
                throw IllegalStateException("errorEvent is null, error=${this.error}, task=${masterTask}");
            }
            retranslateOnError(errorEvent)

        } else if (masterTask.isFinished) {
            throw IllegalStateException("masterTask is finished, url=${masterTask.url}");
        }
        // The master's dir must match this task's dir, because masters are shared by url alone;
        // differing paths throw.
        if (masterTask.dir.absolutePath != dir.absolutePath) {
            throw IllegalStateException("cache paths mismatch, uri=${url}, dir=${dir}, masterTask.dir=${masterTask.dir}")
        }
        masterTask.onProgressSignal.addListener(onMasterProgress)
        masterTask.onErrorSignal.addListener(onMasterError)
        masterTask.onFinishSignal.addListener(onMasterFinish)
        if (!masterTask.isRunning) masterTask.start()
    }

    // The listeners are held in fields, so the same instances given to addListener are found again
    // by removeListener in doFinish.
    private val onMasterProgress: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event2: Event2) {
            val m = masterTask
            if (m == null) {
                throw IllegalStateException("Required value was null.")
            }
            this@CachedFileLoadTask.progress(m.units, m.totalUnits)
        }
    }

    private val onMasterError: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event2: Event2) {
            val l = event2 as TaskEvent
            retranslateOnError(l)
        }
    }

    private val onMasterFinish: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event2: Event2) {
            val m = masterTask
            if (m == null) {
                throw IllegalStateException("Required value was null.")
            }
            // Cancellation is checked before error, so a cancelled master cancels this task even
            // if it also has an error.
            if (m.isCancelled) {
                cancel()
                return
            }
            val error = m.error
            if (error != null) {
                errorFinish(error)
                return
            }
            // The master's resultFile is copied only on success, right before done.
            resultFile = m.resultFile
            done()
        }
    }
}
