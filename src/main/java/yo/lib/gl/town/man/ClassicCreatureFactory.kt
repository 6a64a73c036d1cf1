package yo.lib.gl.town.man

import util.RandomUtils
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.dog.Dog

/**
 * Makes the classic town's creatures from the armatures that ClassicTownActorsPreloadTask loads:
 * grown-ups (type 1: a gentleman or a woman) and children (type 2: a boy or a girl), cats and
 * dogs.
 */
class ClassicCreatureFactory(private val context: CreatureContext) {

    fun createForType(type: Int): Man {
        return when (type) {
            TYPE_ADULT -> create(context, RandomUtils.pickRandom(ADULTS)) as Man
            TYPE_CHILD -> create(context, RandomUtils.pickRandom(CHILDREN)) as Man
            else -> throw IllegalArgumentException("Unexpected man type: $type")
        }
    }

    /**
     * A walker of a random type, children one time in five.
     */
    fun createRandom(): Man {
        return createForType(if (Math.random() < 0.2) TYPE_CHILD else TYPE_ADULT)
    }

    companion object {
        const val TYPE_ADULT = 1
        const val TYPE_CHILD = 2
        private val ADULTS = arrayOf("gentleman", "woman")
        private val CHILDREN = arrayOf("boy", "girl")

        @JvmStatic
        fun create(context: CreatureContext, name: String): Creature {
            return when (name) {
                "gentleman" -> Gentleman(context)
                "woman" -> Woman(context)
                "boy", "girl" -> Man(context, name)
                "cat" -> Cat(context)
                "dog" -> Dog(context)
                else -> throw IllegalArgumentException("Unknown creature: $name")
            }
        }
    }
}
