package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject
import util.RandomUtils
import yo.lib.gl.town.creature.ArmatureBody

/**
 * The walker's armatures ("Profile", "Front", "Back"); the coat takes the colour that randomise
 * picked, applied as each armature is built.
 */
class ManBody(man: Man, armatureFactory: ArmatureFactory) : ArmatureBody(man, armatureFactory) {
    var color: Int = -1
        private set

    fun randomise() {
        // -1 means unset; a chosen colour is kept by later calls.
        if (color == -1) {
            color = RandomUtils.randomElement(COAT_COLORS)
        }
    }

    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        if (color != -1) {
            val display = armature.findBone("Body")?.display as? DisplayObject
            display?.color = color
        }
        return armature
    }

    companion object {
        private val COAT_COLORS = arrayOf(0x2b3a55, 0x6b3a2a, 0x3c5a3a, 0x5a5a5a, 0x8a2b2b, 0xc8b48a)
    }
}
