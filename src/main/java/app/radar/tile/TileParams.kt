/*
 * Identifies one radar tile by coordinates, time moment and layer, plus a high-res flag. Equality
 * needs matching coordinates and time moment, and ignores the layer and the high-res flag. The
 * hash uses coordinates alone, which stays consistent because equal params always share
 * coordinates.
 */
package app.radar.tile

open class TileParams constructor(
    val baseParams: TileCoord,
    val timeMoment: TimeMoment,
    val api: RadarLayer
) {
    var isHighRes: Boolean = false

    /**
     * Copy constructor that also carries over isHighRes, which the other constructors leave false.
     */
    constructor(params: TileParams) : this(params.x, params.y, params.zoom, params.timeMoment, params.api) {
        isHighRes = params.isHighRes
    }

    constructor(x: Int, y: Int, zoom: Int, currentTimeMoment: TimeMoment, api: RadarLayer) :
        this(TileCoord(x, y, zoom), currentTimeMoment, api)

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is TileParams) {
            return false
        }
        if (baseParams != obj.baseParams || timeMoment != obj.timeMoment) {
            return false
        }
        return true
    }

    val x: Int
        get() = baseParams.x

    val y: Int
        get() = baseParams.y

    val zoom: Int
        get() = baseParams.zoom

    override fun hashCode(): Int {
        return baseParams.hashCode()
    }

    override fun toString(): String {
        return "$baseParams, period=${timeMoment.label}, highRes=$isHighRes, layerId=${api.layerId}"
    }
}
