/*
 * Builds the dog's armatures mirrored horizontally. For the "Profile" armature it tints the body
 * and the twelve leg joints with the current color. A color of -1 means no style has been chosen
 * yet, and randomise picks one from the shared styles.
 */
package yo.lib.gl.town.dog

import dragonBones.Armature
import dragonBones.ArmatureFactory

import util.RandomUtils

import rs.lib.mp.pixi.DisplayObject

import yo.lib.gl.town.creature.ArmatureBody

class DogBody(dog: Dog, armatureFactory: ArmatureFactory) : ArmatureBody(dog, armatureFactory) {
    /**
     * The color only reaches armatures built afterwards, so it should be set before "Profile" is
     * built.
     */
    var color: Int = -1
    private fun updateProfile(armature: Armature) {
        updateProfileJoint(armature, "BodyAll")
        updateProfileJoint(armature, "L11")
        updateProfileJoint(armature, "L12")
        updateProfileJoint(armature, "L13")
        updateProfileJoint(armature, "L21")
        updateProfileJoint(armature, "L22")
        updateProfileJoint(armature, "L23")
        updateProfileJoint(armature, "L31")
        updateProfileJoint(armature, "L32")
        updateProfileJoint(armature, "L33")
        updateProfileJoint(armature, "L41")
        updateProfileJoint(armature, "L42")
        updateProfileJoint(armature, "L43")
    }

    private fun updateProfileJoint(armature: Armature, jointName: String) {
        val bone = armature.findBone(jointName)
        // Every listed joint must exist and show a DisplayObject, otherwise this throws.
        val display = bone!!.display as DisplayObject
        display.color = color
    }

    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        val display = armature.display
        // Negating scaleX flips the armature horizontally while keeping its size.
        display.scaleX = display.scaleX * -1
        if (name == "Profile") {
            updateProfile(armature)
        }
        return armature
    }

    fun randomise() {
        // A color that is already chosen is kept, so calling randomise again changes nothing.
        if (color == -1) {
            color = RandomUtils.randomElement(styles).color
        }
    }

    companion object {
        const val SIT = "Sit"
        private const val WHITE = 0
        private const val BLACK = 1
        private var STYLE_COUNT = 2

        /**
         * Created on first access and holds two styles.
         */
        private val styles: Array<DogStyle> by lazy {
            val result = ArrayList<DogStyle>()
            result.add(DogStyle(0xeeeeee))
            result.add(DogStyle(0x303030))
            result.toTypedArray()
        }
    }
}
