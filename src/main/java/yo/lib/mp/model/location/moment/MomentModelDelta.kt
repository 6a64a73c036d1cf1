package yo.lib.mp.model.location.moment

/**
 * What changed in a [MomentModel] since its last apply().
 */
class MomentModelDelta {
    @JvmField
    var all = false
    @JvmField
    var location = false
    @JvmField
    var day = false
    @JvmField
    var weather = false
    /**
     * The moment changed, and with it the sun and moon (astro).
     */
    @JvmField
    var moment = false
    @JvmField
    var astro = false

    override fun toString(): String = "all=$all, location=$location, day=$day, weather=$weather"
}
