package yo.lib.gl.town.car

import o7.MathUtils
import yo.lib.gl.town.street.StreetLife

class WvBug(streetLife: StreetLife) : Car(streetLife, "WvBugSymbol") {
    init {
        setVectorIdentityWidth(147f)
        setWheelRadius(11.75f)
        addHeadlight(67f, -26f)
        // Random palette color is picked once, at construction.
        color1 = MathUtils.randomColor(CarColor.BUG)
        honkSoundNames = CarSound.CUTE
    }
}
