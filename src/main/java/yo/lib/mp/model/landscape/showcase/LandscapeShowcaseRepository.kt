/*
 * Keeps the landscape showcase in memory as showcaseModel and moves it to and from the options
 * database through background coroutine tasks. readShowcaseDatabase fills the model from stored
 * rows, writeAsync and writeGroupAsync store it back, and requestLoadShowcaseTask runs a
 * LoadShowcaseTask that is given this repository. The two task fields allow only one read and one
 * load at a time. Each field is cleared in its finish handler before the matching signal is
 * dispatched.
 */
package yo.lib.mp.model.landscape.showcase

import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.data.store.GroupEntity
import app.data.store.ShowcaseEntity
import app.core.ThreadUtils
import kotlinx.serialization.SerializationException
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.landscape.LoadShowcaseTask

class LandscapeShowcaseRepository {

    private var loadShowcaseTask: LoadShowcaseTask? = null
    private var readShowcaseTask: ReadTask? = null

    val onReadShowcaseFinished = Signal<Task2>()
    val onShowcaseLoadFinished = Signal<Task2>()
    var showcaseModel = ShowcaseModel()

    /**
     * Clearing the field before dispatching lets a listener call requestLoadShowcaseTask from
     * inside onShowcaseLoadFinished and get a new task instead of an early return.
     */
    private val onLoadTaskFinished = object : Task2.TaskFinishCallback {
        override fun onFinish(e: TaskEvent) {
            Logger.log(LOG_TAG, "LoadShowcaseTask: finished")
            loadShowcaseTask = null
            onShowcaseLoadFinished.dispatch(e.task)
        }
    }

    fun deleteShowcaseRecords() {
        Logger.log(LOG_TAG, "deleteShowcaseRecords")
        ThreadUtils.assertNotWorkerThread()
        // Both tables are cleared inside one transaction, so groups and showcase are removed
        // together.
        MpOptionsDatabaseAccess.db.transaction {
            MpOptionsDatabaseAccess.db.landscapeGroupQueries.deleteAll()
            MpOptionsDatabaseAccess.db.landscapeShowcaseQueries.deleteAll()
        }
    }

    val isShowcaseLoading: Boolean
        get() {
            ThreadUtils.flushWorker()
            return loadShowcaseTask != null
        }

    fun readShowcaseDatabase() {
        ThreadUtils.flushWorker()
        // A second call while a read is pending starts nothing; its caller is served by the
        // pending task's onReadShowcaseFinished dispatch.
        if (readShowcaseTask != null) {
            Logger.log(LOG_TAG, "readShowcaseDatabase: already running ...")
            return
        }
        val task = ReadTask(this).apply {
            readShowcaseTask = this
        }
        task.onFinishSignal.addOnce {
            Logger.log("LandscapeShowcaseRepository::ReadTask", "finished")
            readShowcaseTask = null
            onReadShowcaseFinished.dispatch(task)
        }
        task.start()
    }

    fun requestLoadShowcaseTask() {
        requestLoadShowcaseTask(false)
    }

    fun writeAsync() {
        ThreadUtils.flushWorker()
        // check throws IllegalStateException when the model has no groups, so no WriteTask is
        // started to replace the stored showcase with an empty one.
        check(showcaseModel.groups.isNotEmpty()) { "Showcase with NO groups is going to be saved" }
        if (showcaseModel.groups.isEmpty()) {
            CrashReporter.recordException(IllegalStateException("Showcase with NO groups is going to be saved"))
        }
        WriteTask().start()
    }

    fun writeGroupAsync(group: GroupModel) {
        ThreadUtils.flushWorker()
        // The group JSON and showcaseModel.id are read inside doRun, so they reflect the state
        // when the task runs, not when it was requested. Only this group's row is put, and the
        // showcase row is left unchanged.
        object : CoroutineTask(TimeUtils.getGlobalScope()) {
            override fun doRun() {
                Logger.log(LOG_TAG, "writeGroupAsync: doRun")
                val json = JsonHelpers.toJsonString(group.localModel.toJson())
                val showcaseId = showcaseModel.id
                MpOptionsDatabaseAccess.db.landscapeGroupQueries.put(group.groupId, showcaseId, "", json)
            }
        }.start()
    }

    /**
     * Starts a new load task unless one is already in progress.
     */
    fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
        ThreadUtils.flushWorker()
        Logger.log(LOG_TAG, "requestShowcaseTask(): forceVersionCheck=$forceVersionCheck")
        // An existing task must still be running, otherwise check throws IllegalStateException.
        // While a task is running this call does nothing, and its forceVersionCheck argument is
        // ignored.
        if (loadShowcaseTask != null) {
            check(loadShowcaseTask!!.isRunning) { "RequestShowcaseTask is not running unexpectedly" }
            return
        } else {
            val task = LoadShowcaseTask(this@LandscapeShowcaseRepository)
            task.forceVersionCheck = forceVersionCheck
            loadShowcaseTask = task
            task.onFinishCallback = onLoadTaskFinished
            task.start()
        }
    }

    /**
     * Reads the rows on the coroutine, then applies them to host.showcaseModel on the background
     * thread.
     */
    private class ReadTask(val host: LandscapeShowcaseRepository) : CoroutineTask(TimeUtils.getGlobalScope()) {
        override fun doRun() {
            Logger.log("LandscapeShowcaseRepository::ReadTask", "doRun")

            var showcaseEntity: ShowcaseEntity? = null
            var groupEntities: List<GroupEntity>? = null

            MpOptionsDatabaseAccess.db.transaction {
                val showcases = MpOptionsDatabaseAccess.db.landscapeShowcaseQueries.getAll().executeAsList()
                // Only the first showcase row is used. Group rows are fetched only when a showcase
                // row exists, so an empty table leaves both variables null.
                if (showcases.isNotEmpty()) {
                    showcaseEntity = showcases[0]
                    groupEntities = MpOptionsDatabaseAccess.db.landscapeGroupQueries.getAll().executeAsList()
                }
            }

            TimeUtils.getBackgroundThread().post {
                // With no stored showcase, the current model is left unchanged.
                if (showcaseEntity == null) {
                    return@post
                }
                try {
                    host.showcaseModel.read(checkNotNull(showcaseEntity), checkNotNull(groupEntities))
                } catch (e: SerializationException) {
                    CrashReporter.recordException(e)
                    Logger.logException(e)
                    Logger.log(LOG_TAG, "doRun: resetting current model")
                    host.showcaseModel = ShowcaseModel()
                }
            }
        }
    }

    /**
     * The entities are built in the constructor, on the caller's thread, so doRun writes the model
     * as it was when writeAsync ran.
     */
    inner class WriteTask : CoroutineTask(TimeUtils.getGlobalScope()) {
        val showcaseEntity: ShowcaseEntity = ShowcaseEntity(
            showcaseModel.id,
            TimeUtils.formatTimestamp(showcaseModel.timestamp),
            showcaseModel.groupCount,
            0,
            showcaseModel.versionCheckTimestamp,
            showcaseModel.serverJsonString)
        val groupEntities: MutableList<GroupEntity> = ArrayList<GroupEntity>()

        init {
            showcaseModel.groups.forEach {
                val json = JsonHelpers.toJsonString(it.localModel.toJson())
                groupEntities.add(GroupEntity(0, it.groupId, showcaseModel.id, "", json))
            }
        }

        override fun doRun() {
            MpOptionsDatabaseAccess.db.transaction {
                val showcaseStore = MpOptionsDatabaseAccess.db.landscapeShowcaseQueries
                val groupStore = MpOptionsDatabaseAccess.db.landscapeGroupQueries
                // Both tables are deleted before the inserts in one transaction, so groups dropped
                // from the model also disappear from the database.
                showcaseStore.deleteAll()
                groupStore.deleteAll()
                showcaseStore.put(
                    showcaseEntity.id,
                    showcaseEntity.timestamp,
                    showcaseEntity.groupCount,
                    0,
                    showcaseEntity.versionCheckTimestamp,
                    showcaseEntity.serverJsonString)
                for (group in groupEntities) {
                    groupStore.put(group.groupId, group.showcaseId, "", group.json)
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
    }
}
