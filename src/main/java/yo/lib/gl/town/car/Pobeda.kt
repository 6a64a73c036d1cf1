/*
 * Sets up a Pobeda car with its width, a headlight, a random Pobeda-palette colour and a honk
 * sound.
 */
package yo.lib.gl.town.car

import util.RandomUtils
import yo.lib.gl.town.street.StreetLife

class Pobeda(streetLife: StreetLife) : Car(streetLife, "PobedaSymbol") {
    init {
        setVectorIdentityWidth(180f)
        addHeadlight(82f, -28f)
        color1 = RandomUtils.pickRandom(CarColor.POBEDA)
        honkSoundNames = arrayOf("honk-chrysler")
    }
}
