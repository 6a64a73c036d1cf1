package yo.lib.gl.town.street

import yo.lib.gl.town.car.CarStreet

/**
 * One lane of a car street: depths z1..z2 and the direction its traffic goes (1 left, 2 right,
 * for right-hand traffic; the street life mirrors it where traffic keeps left).
 */
class StreetLane(z1: Float, z2: Float, @JvmField val direction: Int) {
    @JvmField
    var z1 = z1
    @JvmField
    var z2 = z2
    lateinit var street: CarStreet
}
