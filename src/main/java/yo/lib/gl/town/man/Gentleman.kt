package yo.lib.gl.town.man

import yo.lib.gl.town.creature.CreatureContext

/**
 * A grown-up man, drawn by the "gentleman" armatures.
 */
class Gentleman(context: CreatureContext) : Man(context, "gentleman")
