/*
 * LocationRepository persists LocationManager state and per-location info to the options database,
 * and reads that state back from JSON. After startModelListening, add, change and remove events
 * from LocationInfoCollection queue ids in writeList or deleteList, and scheduleWriteJson sets a
 * pending flag; each path reschedules validateAction, which runs validate. validate builds a
 * WriteTask from the queued work and starts it, along with writeTransactionTask, only when no
 * write is already running. When that task finishes, its listener starts another WriteTask if more
 * work queued meanwhile, otherwise it marks writeTransactionTask done.
 */
package yo.lib.mp.model.location

import app.core.Action2
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadBoundTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationRepository(val locationManager: LocationManager) {
    /**
     * Set by scheduleWriteJson and cleared when a task is built, so formatJson snapshots the state
     * at that moment rather than when the database write happens.
     */
    private var isJsonWritePending = false
    private var isModelListening = false
    /**
     * Non-null while a WriteTask runs; validate returns early while it is set, so changes queued
     * meanwhile wait for onWriteTaskFinish.
     */
    private var currentWriteTask: Task2? = null
    /**
     * Started when validate begins a write run and marked done only when the finish listener finds
     * nothing queued, so it covers a whole chain of restarted writes.
     */
    val writeTransactionTask = ActionTask()
    /**
     * Ids whose info must be saved; both lists are replaced with new instances when a task is
     * built, never cleared in place.
     */
    private var writeList = ArrayList<String>()
    private var deleteList = ArrayList<String>()
    private val onValidate = Action2 { validate() }
    private val validateAction = ThreadBoundTask(onValidate, LOG_TAG + ".validate")
    /**
     * Runs when a WriteTask finishes and either chains the next write or ends the transaction
     * task.
     */
    private val onWriteTaskFinish: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            assertMainThread()
            val task = checkNotNull(currentWriteTask)
            task.onFinishSignal.remove(this)
            // Anything queued while the task ran is handled here, because validate skipped it
            // while currentWriteTask was set.
            if (!writeList.isEmpty() || !deleteList.isEmpty() || isJsonWritePending) {
                Logger.log(LOG_TAG, "restarting write task ...")
                // The condition above guarantees queued work, so the call returns a task here
                // unless locationManager has stopped, in which case it throws.
                val task = createWriteTaskIfRequired()
                if (task != null) {
                    writeList = ArrayList<String>()
                    currentWriteTask = task
                    task.start()
                }
            } else {
                currentWriteTask = null
                writeTransactionTask.done()
            }
        }
    }
    var isFirstLaunch = false
    var isMainThreadProtectionEnabled = false

    /**
     * Only checks when protection is enabled, and then requires the caller to be on the thread
     * TimeUtils.getBackgroundThread() returns.
     */
    private fun assertMainThread() {
        if (isMainThreadProtectionEnabled) TimeUtils.getBackgroundThread().assertThread()
    }

    /**
     * Example: writeList [a], empty deleteList, no JSON pending gives a task with one parcel for
     * a, no deletes and null JSON; with all three empty it returns null and queues nothing.
     */
    private fun createWriteTaskIfRequired(): WriteTask? {
        if (!locationManager.isStarted) throw IllegalStateException("Check failed.")

        var infoParcels: List<LocationInfoParcel>? = null
        var startTask: Boolean = !deleteList.isEmpty()
        if (!writeList.isEmpty()) {
            // Each info is serialized now by listFromIds on the calling thread, so the background
            // task writes a fixed snapshot.
            infoParcels = LocationInfoParcel.listFromIds(writeList)
            startTask = true
        }
        var json = if (isJsonWritePending) formatJson() else null
        if (isJsonWritePending) startTask = true

        if (!startTask) return null

        // The task keeps the old list and the field gets a fresh one, so ids queued later never
        // change the list the task iterates.
        val deleteList = this@LocationRepository.deleteList
        writeList = ArrayList<String>()
        this.deleteList = ArrayList<String>()
        isJsonWritePending = false

        val work = WriteTask(infoParcels, deleteList, json)
        work.name = LOG_TAG + ".write"
        work.onFinishSignal.add(onWriteTaskFinish)
        return work
    }

    private fun onLocationInfoAdded(info: LocationInfo) {
        assertMainThread()
        writeList.add(info.id)
        validateAction.reschedule()
    }

    private fun onLocationInfoChange(info: LocationInfo) {
        assertMainThread()
        Logger.log(LOG_TAG, "onLocationInfoChanged: ${info.id}")
        scheduleWriteLocationInfo(info.id)
    }

    private fun onLocationInfoRemoved(info: LocationInfo) {
        assertMainThread()
        Logger.log(LOG_TAG, "onLocationInfoRemoved: ${info.id}")
        scheduleDelete(info.id)
    }

    /**
     * Dropping the id from writeList means a still-queued save for it is not sent along with the
     * delete.
     */
    private fun scheduleDelete(id: String) {
        if (!deleteList.contains(id)) {
            // If the id is added again before a task is built, it sits in both lists; WriteTask
            // deletes before it puts, so the row ends up saved.
            deleteList.add(id)
        }
        writeList.remove(id)
        validateAction.reschedule()
    }

    private fun scheduleWriteLocationInfo(id: String) {
        if (!writeList.contains(id)) {
            writeList.add(id)
        }
        validateAction.reschedule()
    }

    /**
     * Entry point for every queued change; requires locationManager to be started.
     */
    private fun validate() {
        assertMainThread()
        if (!locationManager.isStarted) throw IllegalStateException("Check failed.")

        if (currentWriteTask != null) return

        val task = createWriteTaskIfRequired()
        if (task == null) return
        // Restart is allowed so the transaction task can run again for each new write run after an
        // earlier one was marked done.
        writeTransactionTask.isRestartAllowed = true
        writeTransactionTask.start()
        currentWriteTask = task
        task.start()
    }

    /**
     * Produces the property keys from writePropertiesJson plus a nested "recentLocations" object
     * holding the "location" array.
     */
    fun formatJson(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writePropertiesJson(map)
        val recentLocationsMap = LinkedHashMap<String, JsonElement>()
        writeRecentLocationsJson(recentLocationsMap)
        JsonHelpers.putObject(map, "recentLocations", JsonObject(recentLocationsMap))
        return JsonHelpers.toJsonString(JsonObject(map))
    }

    /**
     * Recent locations are read first, so recentLocations is filled before properties such as
     * fixedHomeId are assigned.
     */
    fun readJson(parent: JsonObject) {
        readRecentLocationsJson(JsonHelpers.getObject(parent, "recentLocations"))
        readPropertiesJson(parent)
    }

    fun readPropertiesJson(json: JsonObject?) {
        assertMainThread()
        if (json == null) return

        // Cleared first so it stays null when homeLocationId is missing or names an unknown
        // location.
        locationManager.fixedHomeId = null

        locationManager.isGeoLocationEnabled = JsonHelpers.getBooleanOrDefault(json, "geoLocationEnabled", false)
        var geoLocation = JsonHelpers.getByPath(json, "geoLocation")?.jsonObject
        val lastGeoLocation = JsonHelpers.getByPath(json, "lastGeoLocation")?.jsonObject
        // Geo location info is read and applied only when at least one of its two objects is
        // present.
        if (geoLocation != null || lastGeoLocation != null) {
            locationManager.geoLocationInfo.readJson(geoLocation, lastGeoLocation)
            locationManager.geoLocationInfo.apply()
        }
        var ipLocation = JsonHelpers.getByPath(json, "ipLocation")?.jsonObject
        if (ipLocation != null) {
            var ipLocationInfo = locationManager.ipLocationInfo
            // The ip location object is created on demand the first time saved data contains one.
            if (ipLocationInfo == null) {
                ipLocationInfo = IpLocationInfo()
                locationManager.ipLocationInfo = ipLocationInfo
            }
            ipLocationInfo.readJson(ipLocation)
        }

        val homeLocationId = JsonHelpers.getString(json,"homeLocationId")
        if (homeLocationId != null) {
            if (LocationInfoCollection.getOrNull(homeLocationId) != null) {
                try {
                    locationManager.fixedHomeId = homeLocationId
                } catch (e: DuplicateRecentLocationException) {
                    Logger.logException(e)
                    CrashReporter.recordException(e)
                }
            } else {
                Logger.severe("home not found in LocationInfoCollection, homeId=$homeLocationId")
            }
        }

        // The resolved id is used only for the lookup and the raw id is stored; when lookup fails,
        // the fixed home id is used, or "#home" when there is none.
        var selectedId = JsonHelpers.getString(json,"selectedId")
        if (selectedId != null) {
            val resolvedSelectedId = locationManager.resolveId(selectedId)
            val selectedLocationInfo = LocationInfoCollection.getOrNull(resolvedSelectedId)
            if (selectedLocationInfo == null) {
                Logger.severe("selectedId not found in LocationInfoCollection, resolvedSelectedId=$resolvedSelectedId")
                selectedId = locationManager.fixedHomeId ?: "#home"
            }
            locationManager.selectedId = selectedId
        }
    }

    /**
     * Reads at most 70 entries; entries that are not objects, have no stored info or repeat an id
     * are reported and skipped, while a missing id or one not starting with "gn:" throws.
     */
    fun readRecentLocationsJson(json: JsonObject?) {
        assertMainThread()
        if (json == null) return

        // The cast throws if "location" is missing or not an array.
        val array = JsonHelpers.getByPath(json, "location") as JsonArray
        val n = array.size.coerceAtMost(70)

        locationManager.recentLocations = ArrayList<String>()
        var sort = false

        var lastFavoriteIndex = -1
        var lastRecentIndex = -1
        for (i in 0 until n) {
            val o = array[i]
            if (o !is JsonObject) {
                CrashReporter.setStringKey("ob", o.toString())
                CrashReporter.recordException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            val id = JsonHelpers.getString(o,"id") ?: throw NullPointerException("id is null")
            val isFavorite = JsonHelpers.getBooleanOrDefault(o, "isFavorite", false)
            val normalizedId = LocationId.normalizeIdNotNull(id)

            val info = LocationInfoCollection.getOrNull(normalizedId)
            if (info == null) {
                Logger.severe("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=$normalizedId")
                CrashReporter.setStringKey("id", normalizedId)
                CrashReporter.recordException(IllegalStateException("info missing, location restore skipped"))
                continue
            }
            if (!normalizedId.startsWith("gn:")) throw IllegalStateException("gn missing, id=$normalizedId")

            if (locationManager.recentLocationMap[normalizedId] != null) {
                CrashReporter.setStringKey("id", normalizedId)
                CrashReporter.recordException(IllegalStateException("Location is already added"))
                continue
            }

            // lastFavoriteIndex tracks the latest favorite and lastRecentIndex the first
            // non-favorite; example: favorites at 0 and 1, a recent at 2 and a favorite at 3 gives
            // 3 > 2, which is reported, or thrown under strict order.
            if (isFavorite) {
                lastFavoriteIndex = i
            } else if (!isFavorite && lastRecentIndex == -1) {
                lastRecentIndex = i
            }
            if (lastFavoriteIndex != -1 && lastRecentIndex != -1) {
                if (BuildConfig.isStrictOrder && lastFavoriteIndex >= lastRecentIndex) {
                    throw IllegalStateException("Recent locations must be located below favorites")
                } else if (lastFavoriteIndex > lastRecentIndex) {
                    CrashReporter.setStringKey("f_r", "$lastFavoriteIndex, $lastRecentIndex")
                    CrashReporter.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
                // Once both kinds have been seen the list is sorted, even when the order was
                // already correct.
                sort = true
            }
            locationManager.recentLocations.add(normalizedId)
            locationManager.recentLocationMap[normalizedId] = LocationManager.RecentLocation(isFavorite)
        }

        // Kotlin's sortWith is stable, so favorites move ahead of non-favorites while keeping
        // their relative order within each group.
        if (sort && locationManager.recentLocations.size > 1) {
            locationManager.recentLocations.sortWith { a, b ->
                compareValues<Int>(if (checkNotNull(locationManager.recentLocationMap[a]).isFavorite) 0 else 1, if (checkNotNull(locationManager.recentLocationMap[b]).isFavorite) 0 else 1)
            }
        }
    }

    /**
     * Only marks the JSON dirty; formatJson runs later when a write task is built.
     */
    fun scheduleWriteJson() {
        isJsonWritePending = true
        validateAction.reschedule()
    }

    /**
     * May be called once, after locationManager has started; each collection event then feeds the
     * write queue.
     */
    fun startModelListening() {
        if (isModelListening) throw IllegalStateException("Already listening to model")
        if (!locationManager.isStarted) throw IllegalStateException("Check failed.")

        LocationInfoCollection.onInfoAdded.add { info -> onLocationInfoAdded(checkNotNull(info)) }
        LocationInfoCollection.onInfoRemoved.add { info -> onLocationInfoRemoved(checkNotNull(info)) }
        LocationInfoCollection.onChange.add { e ->
            val delta = (e as DeltaEvent).delta as LocationInfoCollection.Delta
            for (infoDelta in delta.infoDeltas) {
                onLocationInfoChange(LocationInfoCollection.get(infoDelta.id))
            }
        }
        isModelListening = true
    }

    fun writePropertiesJson(parent: MutableMap<String, JsonElement>) {
        assertMainThread()
        // The flag is written only when it differs from its default, false, which
        // readPropertiesJson also assumes.
        JsonHelpers.putBooleanIfDiffers(parent, "geoLocationEnabled", locationManager.isGeoLocationEnabled, false)
        JsonHelpers.putString(parent, "homeLocationId", locationManager.fixedHomeId)
        JsonHelpers.putString(parent, "selectedId", locationManager.selectedId)
        val geoLocationMap = LinkedHashMap<String, JsonElement>()
        locationManager.geoLocationInfo.writeJson(geoLocationMap)
        // geoLocation is always written, while ipLocation is written only when that info exists.
        parent.put("geoLocation", JsonObject(geoLocationMap))
        val ipLocationInfo = locationManager.ipLocationInfo
        if (ipLocationInfo != null) {
            val ipLocationMap = LinkedHashMap<String, JsonElement>()
            ipLocationInfo.writeJson(ipLocationMap)
            parent.put("ipLocation", JsonObject(ipLocationMap))
        }
    }

    /**
     * Entries with no stored info are reported and skipped; the order check still counts them by
     * list index.
     */
    fun writeRecentLocationsJson(map: MutableMap<String, JsonElement>) {
        Logger.log("LocationManager", "writeRecentLocationsJson: ${locationManager.recentLocations.size}")
        // The array wraps this list, so the items added below end up in it
        val recentLocations = ArrayList<JsonElement>()
        map.put("location", JsonArray(recentLocations))
        val idSet: HashSet<String>?
        if (BuildConfig.isCheckDuplicates) {
            idSet = HashSet<String>()
        } else {
            idSet = null
        }
        var lastFavoriteIndex = -1
        var lastRecentIndex = -1
        for (i in locationManager.recentLocations.indices) {
            val id = locationManager.recentLocations[i]
            val o = checkNotNull(locationManager.recentLocationMap[id])
            val info = LocationInfoCollection.getOrNull(id)
            if (info == null) {
                CrashReporter.setStringKey("id", id)
                CrashReporter.recordException(IllegalStateException("location info is null, save skipped"))
                continue
            }
            val item = LinkedHashMap<String, JsonElement>()
            JsonHelpers.putString(item, "id", id)
            val isFavorite = o.isFavorite
            if (isFavorite) {
                lastFavoriteIndex = i
            } else if (!isFavorite && lastRecentIndex == -1) {
                lastRecentIndex = i
            }
            if (lastFavoriteIndex != -1 && lastRecentIndex != -1) {
                if (BuildConfig.isStrictOrder && lastFavoriteIndex >= lastRecentIndex) {
                    throw IllegalStateException("Recent locations must be located below favorites")
                } else if (lastFavoriteIndex > lastRecentIndex) {
                    CrashReporter.setStringKey("f_r", "$lastFavoriteIndex, $lastRecentIndex")
                    CrashReporter.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
            }
            // isFavorite is stored only when true, matching the false default used by
            // readRecentLocationsJson.
            if (isFavorite) {
                JsonHelpers.putBooleanIfDiffers(item, "isFavorite", true, false)
            }
            if (idSet != null) {
                if (idSet.contains(id)) throw IllegalStateException("Duplicate location $id")
                idSet.add(id)
            }
            recentLocations.add(JsonObject(item))
        }
    }

    /**
     * Runs deletes, then info puts, then the JSON map entry in one database transaction on the
     * global coroutine scope; a rollback is only reported, and the queued work is not restored.
     */
    inner class WriteTask(val infoParcels: List<LocationInfoParcel>?, val deleteList: List<String>, val jsonText: String?) : CoroutineTask(TimeUtils.getGlobalScope()) {

        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            db.transaction {
                afterRollback {
                    CrashReporter.recordException(IllegalStateException("LocationRepository transaction error, LocationManager state was not saved."))
                }
                afterCommit {
                }
                for (id in deleteList) {
                    db.locationQueries.delete(id)
                }
                if (infoParcels != null) {
                    for (infoParcel in infoParcels) {
                        db.locationQueries.put(infoParcel.id, infoParcel.json)
                    }
                }
                if (jsonText != null) {
                    db.jsonMapQueries.put("location", jsonText)
                }
            }
        }
    }

    data class LocationInfoParcel(val id: String, val json: String) {

        companion object {
            /**
             * Calls LocationInfoCollection.get for each id, so every id must still exist when the
             * task is built.
             */
            fun listFromIds(ids: MutableList<String>): MutableList<LocationInfoParcel> {
                val result = ArrayList<LocationInfoParcel>()
                for (id in ids) {
                    val info = LocationInfoCollection.get(id)
                    val parcel = LocationInfoParcel(id, info.toJsonString())
                    result.add(parcel)
                }
                return result
            }
        }
    }

    companion object {
        private const val LOG_TAG = "LocationRepository"
    }
}
