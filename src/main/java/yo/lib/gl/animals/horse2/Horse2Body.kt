/*
 * ArmatureBody that builds its armature by name directly from the factory given at construction
 * and adds no setup of its own.
 */
package yo.lib.gl.animals.horse2

import dragonBones.Armature
import dragonBones.ArmatureFactory
import yo.lib.gl.town.creature.ArmatureBody
import yo.lib.gl.town.creature.Creature

class Horse2Body(creature: Creature, armatureFactory: ArmatureFactory) : ArmatureBody(creature, armatureFactory) {
    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        return armature
    }

    companion object {
        const val WALK = "Walk"
    }
}
