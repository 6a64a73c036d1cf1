/*
 * An armature controller attached to a creature's display container; construction stores the
 * factory that builds its armatures and names that container "body". The companion holds tri-state
 * integers, animation names and view-direction name constants.
 */
package yo.lib.gl.town.creature

import dragonBones.ArmatureFactory
import rs.lib.gl.dragonBones.ArmatureController
import rs.lib.mp.color.Hsl

open class ArmatureBody(creature: Creature, armatureFactory: ArmatureFactory) : ArmatureController(creature.container) {
    companion object {
        const val UNDEF = -1
        const val NO = 0
        const val YES = 1

        const val WALK_ANIMATION = "walk"
        const val DEFAULT_ANIMATION = "default"

        const val BACK = "Back"
        const val FRONT = "Front"
        const val PROFILE = "Profile"
        const val SIT_FRONT = "SitFront"
    }

    var skin: String? = null
    @JvmField protected var tempHsl = Hsl()

    init {
        this.armatureFactory = armatureFactory
        creature.container.name = "body"
    }
}
