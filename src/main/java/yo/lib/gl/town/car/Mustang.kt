/*
 * Sets up a Mustang car with a fixed size, a headlight, a wheel, a random Mustang-palette colour,
 * and rev and honk sounds. The symbol holds both a sport body and a coupe body. Once on stage,
 * only the one matching style is shown, and each light update tints both bodies with color1
 * multiplied by the current light.
 */
package yo.lib.gl.town.car

import util.RandomUtils
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.town.street.StreetLife

class Mustang(streetLife: StreetLife) : Car(streetLife, "MustangSymbol") {
    private lateinit var sportDob: DisplayObject
    private lateinit var coupeDob: DisplayObject
    /**
     * Read only when the car is added to stage, so set it before then; the default 1 equals COUPE.
     */
    @JvmField
    var style: Int = 1

    init {
        setVectorIdentityWidth(167f)
        addHeadlight(81f, -25f)
        setWheelRadius(13f)
        val carColor = RandomUtils.pickRandom(CarColor.MUSTANG)
        color1 = carColor

        tapSoundNames = arrayOf("sport_revv-01", "sport_revv-02")
        honkSoundNames = arrayOf("honk-chrysler")
    }

    override fun doStageAddedBeforeLight() {
        sportDob = container.getChildByName("sport")
        coupeDob = container.getChildByName("coupe")
        sportDob.isVisible = style == SPORT
        coupeDob.isVisible = style == COUPE
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        ColorTransforms.tint(tintedLight, color1)
        ColorTransforms.multiply(tintedLight, light)
        sportDob.colorTransform = tintedLight
        sportDob.applyColorTransform()
        coupeDob.colorTransform = tintedLight
        coupeDob.applyColorTransform()
    }

    companion object {
        const val SPORT = 0
        const val COUPE = 1
    }
}
