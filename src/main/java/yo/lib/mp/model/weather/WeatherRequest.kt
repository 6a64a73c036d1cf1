/*
 * Describes one weather load: the location, the request kind, an optional provider, and flags for
 * caching, manual or background loading, delay, station, client item and extra params. It must be
 * built on the background thread, where the constructor normalises the location id and rejects an
 * unresolved "#home" or an empty id. resolveProviderId asks the location manager whenever no
 * provider was given. The companion object holds the request kind and provider id constants that
 * WeatherManager switches on.
 */
package yo.lib.mp.model.weather

import app.core.MapUtils
import app.core.ThreadUtils as Threads
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId

class WeatherRequest(locationId: String, requestId: String, providerId: String?) {
    var ignoreHttpCache: Boolean = true

    var locationId: String
    var requestId: String

    var ignoreLocalCache: Boolean = false
    @JvmField
    var manual: Boolean = false

    /**
     * The weather provider to use.
     * Null means the provider is resolved by the location manager.
     */
    val providerId: String?

    var stationId: String? = null

    @JvmField
    var params: MutableMap<String, String> = HashMap()

    @JvmField
    var background: Boolean = false

    @JvmField
    var downloadDelay: Long = 0

    var ignoreServerCache: Boolean = false


    //client defined item
    @JvmField
    var clientItem: String? = null

    fun resolveProviderId(): String {
        // A provider given in the constructor always wins. Otherwise the location manager resolves
        // the provider for this location and request kind.
        return providerId ?: YoModel.locationManager.resolveProviderId(locationId, requestId)
    }

    override fun toString(): String {
        // The output starts with "location/request/provider", for example ".../current/null" when
        // no provider was given. The remaining fields are appended only when they are set.
        var result = "$locationId/$requestId"
        result += "/$providerId"
        val stationId = stationId
        if (stationId != null) {
            result += ", stationId=$stationId"
        }

        if (ignoreServerCache) {
            result += ", ignoreServerCache=$ignoreServerCache"
        }

        val clientItem = clientItem
        if (clientItem != null) {
            result += ", clientItem=$clientItem"
        }

        val params = MapUtils.mapToText(params)
        // Params are added only when the map turns into non-empty text.
        if (params != null && "" != params) {
            result += "\nparams...\n" + params
        }
        return result
    }

    companion object {
        const val ALL = "*"
        const val CURRENT = "current"
        const val FORECAST = "forecast"
        const val NOWCASTING = "nowcasting"

        /**
         * Known weather provider ids.
         */
        const val PROVIDER_AERIS = "aeris"
        const val PROVIDER_DEFAULT = "default"
        const val PROVIDER_FORECA = "foreca"
        const val PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting"
        const val PROVIDER_METAR = "metar"
        const val PROVIDER_METNO = "yrno"
        const val PROVIDER_NWS = "nws"
        const val PROVIDER_OWM = "owm"
        const val PROVIDER_PWS = "pws"

        /**
         * A mutable list that holds only CURRENT and FORECAST, so NOWCASTING is not part of it.
         */
        @JvmField
        val WEATHER_REQUESTS = mutableListOf(CURRENT, FORECAST)
    }

    init {
        Threads.getBackgroundThread().assertThread()
        this.locationId = LocationId.normalizeIdNotNull(locationId)
        // The check runs on the normalised id, so "#home" must be resolved to a real location
        // before the request is built.
        if (this.locationId == "#home") {
            throw IllegalArgumentException("locationId must be resolved")
        }
        // Also rejects an id that becomes empty once stripGn is applied.
        if (LocationId.stripGn(this.locationId) == "") throw IllegalArgumentException("locationId is an empty string")
        this.requestId = requestId
        this.providerId = providerId
    }
}
