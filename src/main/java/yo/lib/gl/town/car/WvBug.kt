/*
 * Sets up the WvBug car with its width, wheel, headlight, a random bug-palette colour and the cute
 * honk sounds.
 */
package yo.lib.gl.town.car

import util.RandomUtils
import yo.lib.gl.town.street.StreetLife

class WvBug(streetLife: StreetLife) : Car(streetLife, "WvBugSymbol") {
    init {
        setVectorIdentityWidth(147f)
        setWheelRadius(11.75f)
        addHeadlight(67f, -26f)
        color1 = RandomUtils.pickRandom(CarColor.BUG)
        honkSoundNames = CarSound.CUTE
    }
}
