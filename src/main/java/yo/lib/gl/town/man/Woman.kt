package yo.lib.gl.town.man

import yo.lib.gl.town.creature.CreatureContext

/**
 * A woman, drawn by the "woman" armatures.
 */
class Woman(context: CreatureContext) : Man(context, "woman")
