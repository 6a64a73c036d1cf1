/*
 * Sets up a car that is either a yellow taxi or a plain car in a random taxi-palette colour, kept
 * if color1 is no longer -1. The taxi flag is read once when the car is added to stage, for colour
 * and tap sounds. It is read again on each light update to show or hide the roof light and
 * checkers.
 */
package yo.lib.gl.town.car

import util.RandomUtils
import yo.lib.gl.town.street.StreetLife

class Taxi(streetLife: StreetLife) : Car(streetLife, "TaxiSymbol") {
    @JvmField
    var taxi = false
    init {
        setVectorIdentityWidth(174f)
        setWheelRadius(12.85f)
        addHeadlight(85f, -34f)
        honkSoundNames = arrayOf("honk-chrysler")
    }

    override fun doStageAddedBeforeLight() {
        if (taxi) {
            color1 = 0xFFC000
            tapSoundNames = arrayOf("honk-chrysler", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        } else if (color1 == -1) {
            color1 = RandomUtils.pickRandom(CarColor.TAXI)
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        var tex = container.getChildByName("taxi_light")
        tex.isVisible = taxi
        if (tex.isVisible) {
            tex.colorTransform = airLight
        }
        tex = container.getChildByName("checkers")
        tex.isVisible = taxi
        if (tex.isVisible) {
            tex.colorTransform = light
        }
    }
}
