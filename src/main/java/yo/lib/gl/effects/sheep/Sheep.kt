package yo.lib.gl.effects.sheep

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * One sheep of a flock: an actor showing its art on the landscape view.
 */
class Sheep(
    val flock: SheepFlock,
    val view: LandscapeView,
    dob: DisplayObject,
) : Actor(dob)
