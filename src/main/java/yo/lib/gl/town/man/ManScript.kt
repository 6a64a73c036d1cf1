package yo.lib.gl.town.man

import yo.lib.gl.town.creature.CreatureScript

/**
 * A script that drives one walker.
 */
open class ManScript(man: Man) : CreatureScript(man) {
    /**
     * Typed handle to the same actor passed to CreatureScript.
     */
    @JvmField var man: Man = man
}
