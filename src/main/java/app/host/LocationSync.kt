/*
 * Links the location manager to LocationInfoCollection. initialize may be called once: it makes
 * sure the home location has an info (resetting home to the default if not), turns on the
 * collection's main-thread protection and subscribes to its changes. Each change delta then
 * updates LandscapeInfoCollection with new and reload-pending landscapes. purgeUnusedLocations
 * removes collection entries whose normalized id is not in a keep set built from the home, recent,
 * geo and IP locations, widgets, entries with a station, landscape or name, and the service city
 * ids of all of these.
 */
package app.host

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.host2.HostApp
import app.location.LocationInfoDownloader
import app.wallpaper.WidgetOptions
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDelta
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.widget.WidgetConfig

class LocationSync {
    private var initialized = false
    val locationManager: LocationManager = YoModel.locationManager
    val iconPicker: WeatherIconPicker

    var widget:WidgetConfig = WidgetOptions.widgets
        private set


    init {
        iconPicker = WeatherIconPicker()
        this.locationManager.locationInfoDownloader = LocationInfoDownloader()
    }


    /**
     * Must run on the background thread, which checkThread checks first. Any event whose delta is
     * not a LocationInfoCollection.Delta fails the cast.
     */
    private val locationChangeListener:EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val ourThread = TimeUtils.getBackgroundThread()
            ourThread.checkThread()
            val delta = (e as DeltaEvent).delta as LocationInfoCollection.Delta
            Logger.info("onLocationInfoCollectionChange(), delta...\n" + delta)
            val locationDeltas = delta.infoDeltas
            for (ld in locationDeltas) {
                applyLocationDelta(ld)
            }
        }
    }

    private fun collectKeepIds(): Set<String> {
        val locationManager = locationManager
        val homeIds = this.collectHomeIds()
        val keep = HashSet(homeIds)
        val fixedHomeId = locationManager.fixedHomeId
        if (fixedHomeId != null) {
            keep.add(LocationId.normalizeId(fixedHomeId))
        }

        val ipLocationInfo = locationManager.ipLocationInfo
        if (ipLocationInfo != null) {
            val ipLocationId = ipLocationInfo.locationId
            if (ipLocationId != null) {
                keep.add(LocationId.normalizeId(ipLocationId))
            }
        }

        val map = LocationInfoCollection.map
        for ((key, info) in map) {
            val locationId = LocationId.normalizeId(key)
            val landscapeId = info.landscapeId
            // Entries with no station, no landscape and no name stay in the keep set only if
            // something else put them there.
            if (info.stationInfo == null && landscapeId == null && !info.hasName()) continue

            if (keep.contains(locationId)) continue
            keep.add(locationId)
        }

        // Service ids go into a separate set that is merged after the loop, because adding to keep
        // while iterating over it would throw ConcurrentModificationException.
        val servicesKeep = HashSet<String>()
        for (id in keep) {
            val info = LocationInfoCollection.getOrNull(id)
            // An id with no info is logged and skipped rather than failing the whole collection.
            if (info == null) {
                Logger.severe("info is null, locationId=" + id + ", fixedHomeId=" + fixedHomeId)
                continue
            }
            val serviceId = info.serverInfo.cityId
            if (serviceId != null) {
                servicesKeep.add(LocationId.normalizeId(serviceId))
            }
        }
        keep.addAll(servicesKeep)
        return keep

    }

    private fun collectHomeIds(): HashSet<String> {
        val out = HashSet<String>()
        // resolveHomeId must return non-null here; a null throws NullPointerException.
        out.add(LocationId.normalizeId(this.locationManager.resolveHomeId()!!))
        out.addAll(this.locationManager.recentLocations.map { LocationId.normalizeId(it) })
        val geoId = this.locationManager.geoLocationInfo.locationId
        if (geoId != null && !out.contains(geoId)) {
            out.add(LocationId.normalizeId(geoId))
        }

        val ipInfo = this.locationManager.ipLocationInfo
        if (ipInfo != null) {
            var ipLocationId = ipInfo.locationId
            // An IP location info with a null id throws IllegalStateException.
            ipLocationId = LocationId.normalizeId(checkNotNull(ipLocationId))
            if (!out.contains(ipLocationId)) {
                out.add(ipLocationId)
            }
        }
        val widgetInfos = widget.widgets()
        for (widgetInfo in widgetInfos) {
            // Widgets bound to an id starting with "#home" are skipped, since the resolved home id
            // was already added above.
            if (widgetInfo.locationId.startsWith("#home")) continue
            out.add(LocationId.normalizeId(widgetInfo.locationId))
        }
        return out
    }

    private fun applyLocationDelta(delta: LocationInfoDelta) {
        val locationManager = HostApp.getInstance().getModel().locationManager
        val locationId = delta.id
        for (landscapeDelta in delta.getLandscapeItems()) {
            // The short id resolves to the landscape id that keys the collection; a missing entry
            // is created and stored.
            val landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(landscapeDelta.shortId)
            var info = LandscapeInfoCollection.get(landscapeId!!)
            if (info == null) {
                info = LandscapeInfo(landscapeId)
                LandscapeInfoCollection.put(info)
            }
            // isNew takes precedence over isReloadRequired. Each flag is cleared on the delta once
            // it is copied to the info, and isNotified is reset only when this location is the
            // current home.
            if (landscapeDelta.isNew) {
                Logger.info("isNew, id=" + landscapeDelta.shortId)
                landscapeDelta.isNew = false
                info.isNew = true
                val isHomeId = locationManager.resolveHomeId() == locationId
                if (isHomeId) {
                    info.isNotified = false
                }
            }
            else if (landscapeDelta.isReloadRequired) {
                Logger.info("isReloadPending, id=" + landscapeDelta.shortId)
                landscapeDelta.isReloadRequired = false
                info.isRedownloadPending = true
            }
            info.apply()
        }
        // The collection is applied once, after all landscape items of the delta.
        LandscapeInfoCollection.apply()
    }

    fun purgeUnusedLocations() {
        val keep = this.collectKeepIds()
        val map = LocationInfoCollection.map
        val toDelete = ArrayList<String>()
        for (key in map.keys) {
            val locationId = LocationId.normalizeId(key)
            val delete = !keep.contains(locationId)

            // The normalized form of id 2640729 is never put in toDelete, whatever the keep set
            // says.
            if (!delete || LocationId.normalizeId("2640729") == LocationId.normalizeId(locationId)) continue
            toDelete.add(locationId)
        }
        if (toDelete.isEmpty()) return

        Logger.info("purgeLocations: unused " + toDelete.size + " of " + map.size)
        for (key in toDelete) {
            // LocationInfoCollection uses non-normalized ids
            val id = LocationId.stripGn(key)
            // The map is keyed by the stripped id, so this lookup asserts the entry exists;
            // deleting the resolved home throws before any removal.
            val info: LocationInfo = map.get(id)!!
            Logger.info("location purged, id=" + id)
            if (info.id ==this.locationManager.resolveHomeId()) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationInfoCollection.remove(info)
            if (info.serverInfo.id == "gn:2640729") {
                // under no circumstances Oxford should be deleted by this code
                throw IllegalStateException("removing Oxford")
            }
        }
    }

    fun initialize() {
        if (initialized) throw IllegalStateException("Already initialized")
        initialized = true
        val homeId = this.locationManager.resolveHomeId()
        // A home id with no info throws in debug builds; otherwise the id and the exception go to
        // the crash reporter and home is reset to the default.
        if (LocationInfoCollection.getOrNull(homeId!!) == null) {
            CrashReporter.setStringKey("homeId", homeId)
            val e = IllegalStateException("homeInfo is null, Oxford assigned")
            if (BuildConfig.debug) throw e
            CrashReporter.recordException(e)
            YoModel.locationManager.resetHomeToDefault()
        }
        // Protection is turned on before the change listener is added.
        LocationInfoCollection.setMainThreadProtectionEnabled(true)
        LocationInfoCollection.onChange.add(locationChangeListener)
    }

    companion object {
        var loggingEnabled:Boolean = false
        /**
         * LocaleLoadTask falls back to English for any language code not in this list.
         */
        var locales:Array<String> = arrayOf(
            "en", "es", "ar", "fa", "bg", "id", "bs", "ca",
            "et", "eu", "nl", "de", "sk", "cs", "da",
            "fr", "pl", "hu", "sv", "it", "no", "tr",
            "hr", "sr", "mk", "sl", "ru", "uk", "ro",
            "pt", "fi", "sq", "lv", "el", "ja", "ko",
            "chs", "cht", "vi", "be"
        )

        var localesEnabled:Boolean = true
    }
}
