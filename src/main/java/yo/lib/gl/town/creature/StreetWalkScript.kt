/*
 * Walks a creature off the street to an anchor just past one of its ends. Horizontal dragging is
 * allowed during the walk, and on a normal finish toward an anchor the creature is reported as
 * exited unless autoExit is off.
 */
package yo.lib.gl.town.creature

import yo.lib.gl.town.street.Street

class StreetWalkScript(creature: Creature, private val street: Street) : ProfileWalkScript(creature) {
    var targetAnchor = 0
    var autoExit = true

    override fun doFinish() {
        super.doFinish()
        creature.canDragHorizontally = false
        if (!isCancelled && targetAnchor != 0 && autoExit) {
            creature.exited()
        }
    }

    override fun doStart() {
        creature.canDragHorizontally = true
        // With no anchor given, direction 2 picks anchor 2 and any other direction picks anchor 1.
        if (targetAnchor == 0) {
            targetAnchor = if (creature.direction == 2) 2 else 1
        }
        // anchor 1 is beyond the street's x1 end, anchor 2 beyond its x2 end
        if (targetAnchor == 1) {
            // The half-width offset puts the creature's centre far enough out that it clears the
            // street end.
            targetX = street.x1 - creature.width / 2
        } else if (targetAnchor == 2) {
            targetX = street.x2 + creature.width / 2
        }
        // targetX is set first so that updateDirection in the base start faces the target.
        super.doStart()
    }
}
