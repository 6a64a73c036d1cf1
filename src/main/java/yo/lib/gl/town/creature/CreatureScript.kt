/*
 * An actor behavior that also keeps its actor typed as a Creature for creature scripts.
 */
package yo.lib.gl.town.creature

import rs.lib.mp.gl.actor.ActorBehavior

open class CreatureScript(creature: Creature) : ActorBehavior(creature) {
    @JvmField var creature: Creature = creature
}
