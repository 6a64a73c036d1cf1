package yo.lib.mp.gl.landscape.parts

import app.observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A part at a distance in meters: its display object takes the atmosphere's tint for that
 * distance (light and fog) when attached and whenever the light, weather or day changes. With
 * snowInWinter, it takes the snow tint while the season is winter.
 */
open class DistancePart @JvmOverloads constructor(
    path: String?,
    @JvmField var distance: Float = Float.NaN,
    anchor: String? = null,
) : LandscapePart(path, anchor) {
    @JvmField
    var snowInWinter = false

    init {
        setDistance(distance)
    }

    override fun setDistance(value: Float) {
        super.setDistance(value)
        distance = value
    }

    override fun doAttach() {
        doUpdate()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light || delta.weather || delta.day) doUpdate()
    }

    protected open fun doUpdate() {
        val ob = dob ?: return
        val isWinter = requestSeasonId() == "winter"
        setDistanceColorTransform(ob, distance, if (snowInWinter && isWinter) "snow" else "ground")
    }

    /**
     * The season whose look the part takes: the location's, as its day shows it.
     */
    protected open fun requestSeasonId(): String? = context.getDay().getSeasonId()
}
