package weatherreport

import androidx.work.Data

/**
 * A user's weather report as the report worker sends it: the observed weather, where and when it
 * was seen, and how long it holds (its input data keys are the server's field names).
 */
class ReportWeatherRequest {
    var weatherId: String? = null
    var expirationAgeMs = 0L
    var time = 0L
    var latitude = Double.NaN
    var longitude = Double.NaN
    var altitude = Double.NaN
    var accuracy = Float.NaN
    var locationId: String? = null

    fun timestamp(): Long = time

    /**
     * A report not sent within its holding time is stale.
     */
    fun maxAgeMs(): Long = expirationAgeMs

    fun toInputData(): Data {
        return Data.Builder()
            .putString("weather", weatherId)
            .putLong("holdFor", expirationAgeMs)
            .putLong("utc_observed", time)
            .putDouble("lat", latitude)
            .putDouble("lon", longitude)
            .putDouble("altitude", altitude)
            .putFloat("accuracy", accuracy)
            .putString("location_id", locationId)
            .build()
    }

    companion object {
        fun fromData(data: Data): ReportWeatherRequest {
            val request = ReportWeatherRequest()
            request.weatherId = data.getString("weather")
            request.expirationAgeMs = data.getLong("holdFor", 0L)
            request.time = data.getLong("utc_observed", 0L)
            request.latitude = data.getDouble("lat", Double.NaN)
            request.longitude = data.getDouble("lon", Double.NaN)
            request.altitude = data.getDouble("altitude", Double.NaN)
            request.accuracy = data.getFloat("accuracy", Float.NaN)
            request.locationId = data.getString("location_id")
            return request
        }
    }
}
