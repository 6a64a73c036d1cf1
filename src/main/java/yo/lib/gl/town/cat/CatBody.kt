/*
 * Colours a cat's armatures with one of five styles chosen by randomise or setStyle. buildArmature
 * mirrors each new armature and applies the colours. On the Profile armature it colours each
 * listed head, body, tail and leg bone; on the SitUp and SitDown poses it colours their body and
 * stripe bones. A stripe colour of -1 hides the stripe. Colours are applied only when an armature
 * is built, so the style must be chosen before that.
 */
package yo.lib.gl.town.cat

import dragonBones.Armature
import dragonBones.ArmatureFactory
import util.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.creature.ArmatureBody

class CatBody(cat: Cat, armatureFactory: ArmatureFactory) : ArmatureBody(cat, armatureFactory) {
    /**
     * Both colours stay 0 until randomise or setStyle runs.
     */
    private var color: Int = 0
    private var stripeColor: Int = 0

    private fun updateProfile(armature: Armature) {
        updateProfileJoint(armature, "Head")
        updateProfileJoint(armature, "Body")
        updateProfileJoint(armature, "Tail")
        updateProfileJoint(armature, "L11")
        updateProfileJoint(armature, "L12")
        updateProfileJoint(armature, "L13")
        updateProfileJoint(armature, "L14")
        updateProfileJoint(armature, "L21")
        updateProfileJoint(armature, "L22")
        updateProfileJoint(armature, "L23")
        updateProfileJoint(armature, "L24")
        updateProfileJoint(armature, "L31")
        updateProfileJoint(armature, "L32")
        updateProfileJoint(armature, "L33")
        updateProfileJoint(armature, "L41")
        updateProfileJoint(armature, "L42")
        updateProfileJoint(armature, "L43")
    }

    /**
     * If the bone's display is a container, its "body" child takes the colour, and an optional
     * "stripe" child is shown only when stripeColor is not -1. A display that is not a container
     * is coloured directly.
     */
    private fun updateProfileJoint(armature: Armature, boneName: String) {
        val bone = armature.findBone(boneName)
        val dob = bone.display as DisplayObject
        var body: DisplayObject = dob
        if (dob is DisplayObjectContainer) {
            val c = dob as DisplayObjectContainer
            var b = c.getChildByNameOrNull("body")
            if (b != null) {
                body = b
            }
            b = c.getChildByNameOrNull("stripe")
            if (b != null) {
                var stripe = b
                stripe.isVisible = stripeColor != -1
                if (stripe.isVisible) {
                    stripe.color = stripeColor
                }
            }
        }

        body.color = color
    }

    private fun updateStaticPose(armature: Armature) {
        var bone = armature.findBone("body")
        val body = bone.display as DisplayObject
        bone = armature.findBone("stripe")
        val stripe = bone.display as DisplayObject

        body.color = color
        bone.isVisible = stripeColor != -1
        if (bone.isVisible) {
            stripe.color = stripeColor
        }
    }


    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        var dob = armature.display
        // Negating scaleX mirrors each newly built armature horizontally.
        dob.scaleX *= -1

        when (name) {
            "Profile" -> {
                updateProfile(armature)
            }
            "SitUp", "SitDown" -> {
                updateStaticPose(armature)
            }
        }

        return armature
    }

    fun randomise() {
        val style = RandomUtils.randomElement(styles)
        color = style.color
        stripeColor = style.stripeColor
    }

    /**
     * index must be one of the style constants; any other value falls outside the array and
     * throws.
     */
    fun setStyle(index: Int) {
        val style = styles[index]
        color = style.color
        stripeColor = style.stripeColor
    }

    companion object {
        const val SITUP = "SitUp"
        const val SITDOWN = "SitDown"

        /**
         * Each constant takes the next value in declaration order, so RED is 0 and BLACK is 4,
         * matching the order of the styles array; WHITE and BLACK pass no stripe colour, so it
         * defaults to -1.
         */
        private var STYLE_COUNT = 0
        val RED = STYLE_COUNT++
        @JvmField
        val GRAY = STYLE_COUNT++
        private val LIGHT_GRAY = STYLE_COUNT++
        val WHITE = STYLE_COUNT++
        @JvmField
        val BLACK = STYLE_COUNT++
        private val styles: Array<CatStyle> by lazy {
            arrayOf(CatStyle(0xD59A56, 0xC9772D), CatStyle(0x8A8A8A, 0x707070), CatStyle(0xdDDddd, 0xaAAaaa), CatStyle(0xEEeeee), CatStyle(0x303030))
        }
    }
}
