/*
 * Describes a location lookup either by id or by latitude and longitude, along with flags for
 * forced or background updates. Each constructor marks the request valid, and setCoordinates can
 * later add coordinates. toString prefers the id, then the coordinates, then the validity flag.
 */
package yo.lib.mp.model.location

import app.core.Logger

/**
 * Request object that has either an id or a (lat, lon) pair.
 */
class ServerLocationInfoRequest {
    @JvmField
    var clientItem: String? = null

    var id: String? = null

    var latitude = Float.NaN
        private set
    var longitude = Float.NaN
        private set
    private var isValid = false
    var isForceUpdate = false
    @JvmField
    var isBackground = false

    /**
     * A leading "gn " prefix is removed, so "gn 2643743" becomes "2643743", and "#home" is
     * rejected. The coordinates stay NaN.
     */
    constructor(id: String) {
        this.id = id
        if (this.id != null && this.id!!.indexOf("gn ", 0) == 0) {
            this.id = this.id!!.substring(3)
        }
        if ("#home" == this.id) {
            throw RuntimeException("Unexpected locationId: " + this.id)
        }
        isValid = true
    }

    /**
     * The coordinates are stored as given, NaN included, unlike in setCoordinates.
     */
    constructor(latitude: Float, longitude: Float) {
        if (id != null && id!!.indexOf("gn ", 0) == 0) {
            id = id!!.substring(3)
        }
        if ("#home" == id) {
            throw RuntimeException("Unexpected locationId: " + id)
        }
        isValid = true
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * True only when both values are numbers.
     */
    fun haveCoordinates(): Boolean {
        return !java.lang.Float.isNaN(latitude) && !java.lang.Float.isNaN(longitude)
    }

    /**
     * NaN input is logged and ignored, which keeps the previous coordinates and validity.
     */
    fun setCoordinates(latitude: Float, longitude: Float) {
        if (java.lang.Float.isNaN(latitude) || java.lang.Float.isNaN(longitude)) {
            Logger.severe("setCoordinates(), unexpected params, lat=" + latitude + ", lon=" + longitude)
            return
        }
        this.latitude = latitude
        this.longitude = longitude
        isValid = true
    }

    override fun toString(): String {
        val sb = StringBuilder()
        if (id != null) {
            sb.append("id=\"").append(id).append("\"")
        } else {
            // The coordinates default to NaN, so this branch is reached when no coordinates
            // were given or NaN values were passed to the constructor.
            if (java.lang.Float.isNaN(latitude) && java.lang.Float.isNaN(longitude)) {
                sb.append("valid=").append(isValid)
            } else {
                sb.append("lat=").append(latitude).append(", lon=").append(longitude)
            }
        }
        return sb.toString()
    }

    companion object {
        const val AUTO: String = "auto"
    }
}
