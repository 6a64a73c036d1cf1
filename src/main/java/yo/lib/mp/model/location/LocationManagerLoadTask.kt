/*
 * Loads saved locations from the options database and hands them to the location manager. doRun
 * reads the "location" JSON entry and every location row inside one transaction, holding them in
 * jsonText and locationMap. Only after commit does it fill LocationInfoCollection, set the
 * first-launch flag and let the repository read the JSON. It then calls done(), and doFinish
 * applies the manager. On rollback it records an exception and finishes with an error, so apply()
 * is not reached.
 */
package yo.lib.mp.model.location

import json.toJsonObject

import app.core.CrashReporter
import app.core.TimeUtils.getGlobalScope
import app.data.store.LocationRow
import app.util.GeoUtils

import rs.lib.mp.RsError
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent

import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationManagerLoadTask constructor(
    val locationManager: LocationManager,
) : CoroutineTask(getGlobalScope()) {
    /**
     * JSON of the "location" entry. It is null when that row is absent, and then
     * repository.readJson is skipped.
     */
    var jsonText: String? = null
    /**
     * Rows keyed by location id. They are filled inside the transaction and read only after
     * commit.
     */
    internal val locationMap = HashMap<String, LocationRow>()

    init {
        // The task does not finish when doRun returns. It ends only through done() or errorFinish
        // in the transaction callbacks.
        isAutoFinish = false
    }

    /**
     * The parameter shadows the field of the same name. Infos already in the collection are kept
     * and never replaced by a row.
     */
    fun addLocationInfos(locationMap: HashMap<String, LocationRow>) {
        GeoUtils.assertNotWorkerThread()
        for (entry in locationMap.entries) {
            val locationId = entry.key
            val row = entry.value
            val info = LocationInfo.parseJsonString(row.json)
            val serverInfo = info.serverInfo
            /*
			 A district refers to its city. Make sure the city is in the collection,
			 loading it from the map if needed.
			 */
            if (serverInfo.isDistrict) {
                // The normalized id is used both for the collection lookup and for the lookup
                // among the loaded rows.
                val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
                val cityInfo = LocationInfoCollection.getOrNull(cityId)
                if (cityInfo == null) {
                    val cityRow = locationMap[cityId]
                    if (cityRow == null) {
                        CrashReporter.setStringKey("id", locationId)
                        CrashReporter.setStringKey("cityId", cityId)
                        CrashReporter.recordException(IllegalStateException("cityInfo missing"))
                        // A district whose city is missing from both the collection and the map
                        // is skipped; the remaining rows and the default location are still
                        // added.
                        continue
                    }
                    // The city's info is put into the collection before the district's own info is
                    // added below.
                    LocationInfoCollection.put(LocationInfo.parseJsonString(cityRow.json))
                }
            }
            val oldInfo = LocationInfoCollection.getOrNull(locationId)
            // Only ids not yet present are put, so an info already in the collection stays as it
            // is.
            if (oldInfo == null) {
                LocationInfoCollection.put(info)
            }
        }
        /*
		Oxford is the default location. Add it when the map does not contain it.
		 */
        if (!locationMap.containsKey("gn:2640729")) {
            // The default location is built from an embedded literal rather than a database row.
            val jsonObject = JsonHelpers.parseJson(
                """        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""
            ).toJsonObject()
            val info = LocationInfo(null)
            // If readJson fails, the exception escapes addLocationInfos inside afterCommit, so
            // done() is not called.
            val isSuccess: Boolean = info.readJson(jsonObject)
            if (!isSuccess) {
                throw RuntimeException("oxford data are broken")
            }
            LocationInfoCollection.put(info)
        }
    }

    override fun doFinish(event: TaskEvent) {
        // The error path through errorFinish finishes here too, and must not reach apply().
        if (!this.isSuccess) return
        val locationManager = locationManager
        // This runs only after a successful done(), so it sees the infos and repository state set
        // in afterCommit.
        locationManager.apply()
    }

    override fun doRun() {
        val db = MpOptionsDatabaseAccess.db
        // The rollback and commit handlers are registered first and run after the block ends. The
        // queries below only read into fields.
        db.transaction {
            afterRollback {
                CrashReporter.recordException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                errorFinish(RsError("error", "Error"))
            }
            afterCommit {
                // An empty table means no location was ever saved, which is treated as first
                // launch.
                locationManager.repository.isFirstLaunch = locationMap.isEmpty()
                addLocationInfos(locationMap)
                // The repository reads its JSON after the infos are added, so the ids it refers to
                // are already in the collection.
                jsonText?.let {
                    JsonHelpers.parseObject(it)
                        .also {
                            locationManager.repository.readJson(it)
                        }
                }

                done()
            }
            // executeAsOneOrNull yields null when there is no "location" row, and jsonText then
            // stays null.
            jsonText = db.jsonMapQueries.get("location").executeAsOneOrNull()?.json
            val locationQuery = db.locationQueries.selectAll()
            for (row in locationQuery.executeAsList()) {
                // A duplicate id replaces the earlier row in the map.
                locationMap.put(row.id, row)
            }
        }
    }
}
