/*
 * Persists landscape infos in the options database and restores them into the shared
 * LandscapeInfoCollection. LoadTask first calls loadNativeLandscapeInfos, then applies every
 * schedule row to the collection's info of that id, creating and adding one when absent, then
 * reads the options JSON, and on finish marks the collection's init complete. Once start() has
 * added the change listener, each batch of modified infos is copied and written back in one
 * transaction on a background task. The options JSON is kept under the "landscape" key, which
 * readOptionsJson reads and WriteOptionsJsonTask writes.
 */
package yo.lib.mp.model.landscape

import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import app.data.store.ScheduleEntry
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LandscapeRepository {

    /**
     * Turns a collection delta into the set of ids to save; an id is saved only if at least one of
     * its deltas is marked modified.
     */
    private val onLandscapeCollectionChange: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            val map = ((e as DeltaEvent).delta as LandscapeInfoCollectionDelta).map
            // collect ids of modified infos
            val ids = HashSet<String>()
            for (id in map.keys) {
                val deltas = map[id]
                // A key with a null delta list is reported and skipped, so the other ids of the
                // batch are still saved.
                if (deltas == null) {
                    CrashReporter.reportError(IllegalStateException("deltas missing"))
                    continue
                }
                for (i in deltas.indices) {
                    if (deltas[i].isModified) {
                        ids.add(id)
                        break
                    }
                }
            }

            // With no modified id, no write task is started.
            if (ids.isEmpty()) return
            handleCollectionChange(ids)
        }
    }
    /**
     * Lazy, so each repository creates its load task only once and returns that same instance on
     * every later access.
     */
    val loadTask by lazy { LoadTask(this) }

    /**
     * Stays null until readOptionsJson runs, and is replaced on each call of it.
     */
    var optionsJson: JsonObject? = null
    /**
     * Must be assigned before LoadTask runs, since readInfos calls it first and an unassigned
     * lateinit throws.
     */
    lateinit var loadNativeLandscapeInfos: () -> Unit

    class LoadTask(val repository: LandscapeRepository) : CoroutineTask(TimeUtils.getGlobalScope()) {

        override fun doFinish(e: TaskEvent) {
            // A failed run throws here, so initComplete is reached only after a successful read.
            require(isSuccess)
            LandscapeInfoCollection.initComplete()
        }

        override fun doRun() {
            // The infos belong to the task's thread (their signals and thread checks), so the
            // reading runs there, ahead of the finish that is posted after it.
            threadController.runOnThread { readInfos() }
        }

        private fun readInfos() {
            // Native infos go into the collection first, so a stored row with the same id updates
            // that info instead of creating a new one.
            repository.loadNativeLandscapeInfos()
            val startTime = TimeUtils.currentTimeMillis()
            val scheduleStore = MpOptionsDatabaseAccess.db.landscapeQueries
            // A failed query is reported and handled as zero rows, so the load still finishes and
            // the options JSON is still read.
            val list = try {
                scheduleStore.schedules.executeAsList()
            } catch (e: Exception) {
                CrashReporter.reportError(e)
                emptyList()
            }
            for (entry in list) {
                val id = entry.id
                val info = LandscapeInfoCollection.get(id) ?: LandscapeInfo(id).also {
                    LandscapeInfoCollection.put(it)
                }
                repository.readInfo(info, entry)
            }
            repository.readOptionsJson()
            Logger.log(LOG_TAG, "readFromDatabase: ${list.size} records in ${TimeUtils.currentTimeMillis() - startTime} ms")
        }
    }

    private fun handleCollectionChange(ids: Set<String>) {
        Logger.log(LOG_TAG, "handleLandscapeChange: count=${ids.size}")

        val list = ArrayList<LandscapeInfo>()
        for (id in ids) {
            // Every id in the set must still be in the collection, otherwise this throws on the
            // thread that raised the change.
            val info = checkNotNull(LandscapeInfoCollection.get(id))
            // The copies are taken here, before the task starts, so the write stores the values as
            // they were at the change rather than the live infos.
            list.add(info.copy().also { it.seal() })
        }
        object : CoroutineTask(TimeUtils.getGlobalScope()) {
            override fun doRun() {
                val scheduleStore = MpOptionsDatabaseAccess.db.landscapeQueries
                // The whole batch is written in a single transaction.
                scheduleStore.transaction {
                    for (info in list) {
                        val viewsBuilder = ArrayList<JsonObject>()
                        // Each view becomes one JSON object in an array; readInfo later matches
                        // these objects to views by their "id".
                        for (viewInfo: LandscapeViewInfo in info.views) {
                            val json = LinkedHashMap<String, JsonElement>()
                            viewInfo.writeJson(json)
                            viewsBuilder.add(JsonObject(json))
                        }
                        val viewsJson = JsonHelpers.toJsonString(JsonArray(viewsBuilder))
                        // Flags are stored as 1 or 0 and readInfo turns any non-zero value back
                        // into true; the arguments must follow the query's column order.
                        scheduleStore.putSchedule(
                            info.id,
                            if (info.isNew) 1 else 0,
                            if (info.isNotified) 1 else 0,
                            info.likeStatus.status.toLong(),
                            if (info.isRedownloadPending) 1 else 0,
                            info.timestamp,
                            info.getOrientationInfo(1).toJsonString(),
                            info.getOrientationInfo(2).toJsonString(),
                            info.filesExpirationGmt,
                            info.trialDaysCounter.toLong(),
                            0,
                            info.trialTimestamp,
                            info.serverInfo?.toJsonString(),
                            viewsJson,
                            JsonHelpers.toNullableJsonString(info.customJson),
                            if (info.isRewardedTrial) 1 else 0,
                            info.openCounter.toLong()
                        )
                    }
                }

            }
        }.start()
    }

    /**
     * Overwrites the info's stored fields with the row's values; a null timestamp becomes 0.
     */
    private fun readInfo(info: LandscapeInfo, entry: ScheduleEntry) {
        info.isNew = entry.isNew != 0L
        info.isNotified = entry.isNotified != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(entry.likeStatus.toInt())
        info.isRedownloadPending = entry.isRedownloadPending != 0L
        info.trialDaysCounter = entry.trialDaysCounter.toInt()
        info.openCounter = entry.openCounter.toInt()
        info.timestamp = entry.timestamp ?: 0L
        info.trialTimestamp = entry.trialTimestamp
        info.isRewardedTrial = entry.isRewardedTrial != 0L
        // An orientation is set only when its JSON parses, so otherwise the info's current
        // orientation stays.
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(entry.orientationJson1)?.let {
            info.setOrientationInfo(1, it)
        }
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(entry.orientationJson2)?.let {
            info.setOrientationInfo(2, it)
        }
        info.filesExpirationGmt = entry.filesExpirationGmt
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(entry.serverInfoJson)

        // A view whose id is already present is updated in place, an unknown id appends a new
        // view, and views absent from the JSON are kept; unparsable JSON leaves the views
        // untouched.
        val viewsArray = JsonHelpers.tryParseArray(entry.viewsJson)
        if (viewsArray != null) {
            for (viewElement in viewsArray) {
                val viewInfo = info.findViewById(JsonHelpers.getString(viewElement, "id"))
                    ?: run { LandscapeViewInfo(info).also { info.views.add(it) } }

                viewInfo.readJson(viewElement as JsonObject)
            }
        }
        info.customJson = JsonHelpers.parseObjectOrNull(entry.customJson)
    }

    fun readOptionsJson() {
        val db = MpOptionsDatabaseAccess.db
        db.transaction {
            afterRollback { }
            afterCommit { }
            val entry = db.jsonMapQueries.get("landscape").executeAsOneOrNull()
            val jsonText = entry?.json
            optionsJson = JsonHelpers.parseObjectOrNull(jsonText)
        }
    }

    /**
     * Deletes only the stored row; the info in the collection is not changed here.
     */
    fun removeLandscape(landscapeId: String) {
        MpOptionsDatabaseAccess.db.landscapeQueries.delete(landscapeId)
        Logger.log(LOG_TAG, "removeLandscape: $landscapeId removed")
    }

    /**
     * Until this is called, changes to the collection are not saved.
     */
    fun start() {
        LandscapeInfoCollection.onChange.addListener(onLandscapeCollectionChange)
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }

    /**
     * A null jsonText writes nothing, so the previously stored options stay.
     */
    class WriteOptionsJsonTask(private val jsonText: String?) : CoroutineTask(TimeUtils.getGlobalScope()) {
        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            db.transaction {
                afterRollback { }
                afterCommit { }
                if (jsonText != null) {
                    db.jsonMapQueries.put("landscape", jsonText)
                }
            }
        }
    }
}
