package yo.lib.gl.town.street

/**
 * A road of the street map, spanning x1..x2 along the screen and depths z2..z1 (z1 the nearer,
 * larger one), in vector units until the street life scales it; the intersections on it are
 * linked by the street life.
 */
abstract class Road {
    var id = ""
    @JvmField
    var x1 = 0f
    @JvmField
    var x2 = 0f
    @JvmField
    var z1 = 0f
    @JvmField
    var z2 = 0f
    @JvmField
    val intersections = ArrayList<Intersection>()
    lateinit var streetLife: StreetLife

    open fun init(streetLife: StreetLife) {
        this.streetLife = streetLife
    }
}
