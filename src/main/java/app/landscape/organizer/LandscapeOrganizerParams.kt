/*
 * Builds the landscape organizer's parameters from a Bundle2 of arguments, with a default for each
 * missing flag. fromArgs must read resolvedLocationId before initLocation, which looks up the
 * location info, throws when none is found and switches to the city's info when the location has a
 * city id. Outside selection mode, it checks whether the home geo location is selected and whether
 * its city differs from the one stored in UiOptions. An optional reply-to-comment is parsed from
 * JSON. isLocationChanged compares two parameter sets by location and home-geo flag.
 */
package app.landscape.organizer

import app.util.Bundle2
import app.core.CrashReporter
import app.core.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.UiOptions

/**
 * locationInfo is only set through fromArgs, via initLocation; reading it on an instance built any
 * other way throws.
 */
class LandscapeOrganizerParams {
    var selectedLandscapeId: String? = null
    var openEnabled: Boolean = false
    var openCameraEnabled: Boolean = false
    lateinit var locationInfo: LocationInfo
    var landscapeSelectionMode: Boolean = false
    var homeGeoSelected: Boolean = false
    var newGeoLocation: Boolean = false
    var galleryAndCameraDiscovery: Boolean = false
    var locationId: String? = null
    var resolvedLocationId: String? = null
    var scrollToLandscape: String? = null
    var scrollToMiddle: Boolean = false
    var replyToComment: ReplyToCommentParams? = null

    companion object {
        fun fromArgs(args: Bundle2): LandscapeOrganizerParams {
            return LandscapeOrganizerParams().also { params ->
                params.scrollToLandscape = args.getString("extra_scroll_to_landscape")
                params.scrollToMiddle = args.getBooleanOr("extra_scroll_to_middle", false)
                params.locationId = args.getString("locationId")
                params.resolvedLocationId = args.getString("resolvedLocationId")
                params.selectedLandscapeId = args.getString("selectedLandscapeId")
                // Opening and opening the camera default to enabled when the arguments omit them.
                params.openEnabled = args.getBooleanOr("openEnabled", true)
                params.openCameraEnabled = args.getBooleanOr("extra_open_camera_enabled", true)
                params.galleryAndCameraDiscovery = args.getBooleanOr("extra_gallery_and_camera_buttons_discovery", false)
                params.initLocation()
                val model = YoModel
                val locationManager = model.locationManager
                params.landscapeSelectionMode = args.getBooleanOr("extra_landscape_selection_mode", false)
                // In selection mode homeGeoSelected stays false, so the new-geo-location check
                // below is skipped.
                if (!params.landscapeSelectionMode) {
                    params.homeGeoSelected =
                        "#home" == locationManager.selectedId && locationManager.isGeoLocationEnabled
                }
                if (params.homeGeoSelected) {
                    val geoLocationId = locationManager.geoLocationInfo.locationId
                    val geoLocationCityId = if (geoLocationId != null) locationManager.resolveCityIdOrNull(geoLocationId) else null
                    val lastGeoLocationCityId: String? = UiOptions.Hud.landscapeOrganizer.lastGeoLocationCityId
                    // True only when a last city was stored and differs. A stored "A" with no
                    // current city id gives true, and no stored city gives false.
                    params.newGeoLocation = lastGeoLocationCityId != null && lastGeoLocationCityId != geoLocationCityId
                    Logger.debug("LandscapeOrganizerParams",
                        "LandscapeOrganizerParams.init(), lastCityId=$lastGeoLocationCityId, geoLocationId=$geoLocationId, myIsNewGeoLocation=${params.newGeoLocation}"
                    )
                }
                args.getString("reply_to_comment_params")?.let {
                    val replyToComment = ReplyToCommentParams.fromJsonString(it)
                    params.replyToComment = replyToComment
                }
                Logger.log(
                    "LandscapeOrganizerParams",
                    "fromArgs: selectedId=${params.selectedLandscapeId}, scrollToLandscape=${params.scrollToLandscape}, discovery=${params.galleryAndCameraDiscovery}"
                )
            }
        }


    }

    /**
     * An explicit resolvedLocationId is looked up directly; otherwise the selected id is resolved
     * through the location manager first. The ids are recorded with the crash reporter before the
     * lookup, so they appear in a report of the throw below.
     */
    private fun initLocation() {
        CrashReporter.setStringKey("this.resolvedLocationId", resolvedLocationId)
            val locationInfo = if (resolvedLocationId != null) {
                LocationInfoCollection.getOrNull(resolvedLocationId!!)
            } else {
                val locationManager = YoModel.locationManager
                val selectedLocationId = locationManager.selectedId
                val resolvedLocationId = locationManager.resolveId(selectedLocationId)
                CrashReporter.setStringKey("selectedLocationId", selectedLocationId)
                CrashReporter.setStringKey("resolvedLocationId", resolvedLocationId)
                LocationInfoCollection.getOrNull(resolvedLocationId)
            }

        if (locationInfo == null) {
            throw IllegalStateException("LocationInfo is null")
        }
        val cityId = locationInfo.serverInfo.cityId
        // The city's entry is fetched with get rather than getOrNull, so this lookup does not
        // return null.
        this.locationInfo = if (cityId != null) LocationInfoCollection.get(cityId) else locationInfo
    }

    fun isLocationChanged(params: LandscapeOrganizerParams): Boolean {
        // A change of the home-geo flag counts as a location change even when the ids match.
        return locationInfo.id != params.locationInfo.id || homeGeoSelected != params.homeGeoSelected
    }

}
