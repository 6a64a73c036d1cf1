/*
 * Builds requests that fetch capability data and map tiles through the shared session. Each
 * request fills data, isSuccess and isActive before firing onComplete. Tile requests take their
 * layer from the params' api field and, when compression is on, pass the fetched bytes through the
 * tile merger.
 */
package app.forecast

import app.core.BuildConfig
import image.ImageUtils
import app.radar.request.BaseRequest
import app.radar.request.TileRequest
import app.radar.tile.RadarLayer
import app.radar.tile.TileParams
import app.weather.foreca.ForecaSession
import kotlin.random.Random

internal class ForecaRequestFactory(
    private val forecaClient : ForecaSession,
    private val compressed : Boolean,
) {
    var disabled = false

    fun newCapabilitiesRequest(): BaseRequest<Any> {
        return object: BaseRequest<Any>() {
            override fun execute(): Unit {
                val capabilities = forecaClient.getCapabilitiesSafely()
                data = capabilities
                // A null result marks the request as failed, but isActive is still set and
                // onComplete still fires.
                isSuccess = capabilities != null
                isActive = true
                onComplete.dispatch()
            }
        }
    }

    fun newDataRequest(params: TileParams): TileRequest {
        val layer = params.api
        val requestParams = TileParams(params)
        return TileDataRequest(requestParams, layer)
    }

    inner class TileDataRequest(private val requestParams: TileParams, private val layer: RadarLayer) : TileRequest(requestParams) {
        private var flagged = false

        override fun execute() {
            var data = forecaClient.getTileBytes(requestParams.x,
                requestParams.y, requestParams.zoom, layer.id, requestParams.timeMoment.millis)
            // Merging runs only on non-empty bytes, so a null or empty fetch passes through
            // untouched and is counted as a failure further down.
            if (compressed && data != null && data.isNotEmpty()) {
                data = ImageUtils.TileMerger.process(data)
            }
            if (BuildConfig.DEBUG && flagged && shouldSkip()) {
                data = null
            }
            // In debug builds, setting the factory-wide disabled switch blanks every tile, which
            // makes each request fail.
            if (BuildConfig.DEBUG && disabled) {
                data = null
            }
            this.data = data
            // Success needs non-empty bytes, so an empty array from the session is reported the
            // same way as null.
            isSuccess = data != null && data.isNotEmpty()
            isActive = true
            onComplete.dispatch(null)
        }

        // True for roughly 30% of calls.
        private fun shouldSkip(): Boolean {
            val percent = Random.nextInt(100)
            return percent < 30
        }
    }
}
