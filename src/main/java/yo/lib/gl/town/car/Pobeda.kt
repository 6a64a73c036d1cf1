package yo.lib.gl.town.car

import o7.MathUtils
import yo.lib.gl.town.street.StreetLife

/**
 * Color is chosen once per car at construction from the POBEDA palette.
 */
class Pobeda(streetLife: StreetLife) : Car(streetLife, "PobedaSymbol") {
    init {
        setVectorIdentityWidth(180f)
        addHeadlight(82f, -28f)
        color1 = MathUtils.randomColor(CarColor.POBEDA)
        honkSoundNames = arrayOf("honk-chrysler")
    }
}
