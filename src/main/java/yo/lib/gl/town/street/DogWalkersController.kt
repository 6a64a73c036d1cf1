/*
 * Spawns a walker with a dog on a random street, with a spawn delay drawn from 5000 to 240000.
 * Each spawn builds the man and the dog and places the dog a little ahead of him, or sometimes
 * behind. The two are given the same direction, speed and target anchor, so they move as a pair
 * and are disposed on exit.
 */
package yo.lib.gl.town.street

import app.core.FloatRange
import util.RandomUtils
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Woman

class DogWalkersController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {
    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        val hour = streetLife.context.moment.getLocalRealHour()
        // Hour 7 itself is excluded, and any later hour before midnight passes.
        return hour > 7 && hour < 24
    }

    override fun doProvidePopulateCount(): Int {
        var n = 0
        // One draw decides both steps: v < 0.1 gives one pair, and v < 0.0001 gives two, so most
        // calls give none.
        var v = Math.random().toFloat().toDouble()
        if (v < 0.1) {
            n++
        }
        if (v < 0.0001) {
            n++
        }
        return n
    }

    override fun doSpawn(populate: Boolean) {
        val mc = streetLife.menController

        val man = mc.factory.createForType(1)
        man.profileProjection = true
        man.randomise()

        val street = mc.randomiseStreet()
        // When populating, the man starts at a street entrance; otherwise he starts at a random
        // location on the street.
        val location = if (populate) mc.randomiseStreetEntrance(street) else mc.randomiseStreetLocation(street)

        man.selectStreetLocation(location)
        val creature = ClassicCreatureFactory.create(streetLife.creatureContext, "dog")
        val dog = creature as Dog
        dog.randomise()
        dog.dogBody.selectArmature("Profile")
        dog.vectorScale = 0.35f * streetLife.vectorScale
        // The animation speed is inverse to the dog's scale: with a street vectorScale of 1 the
        // dog scale is 0.35, so its speed is 20 / 0.35 ≈ 57.1.
        dog.animationXSpeed = 20 / dog.vectorScale

        var isGentleman = false

        // Half the time a woman gets a smaller dog (0.5 / 0.7 ≈ 0.71) and a gentleman a larger one
        // (1 / 0.7 ≈ 1.43); only that large-dog case sets isGentleman.
        if (man is Woman) {
            if (Math.random() < 0.5) {
                dog.setScale(0.5f / 0.7f)
            }
        } else if (man is Gentleman) {
            if (Math.random() < 0.5) {
                isGentleman = true
                dog.setScale(1f / 0.7f)
            }
        }

        val view = streetLife.view
        // The nearer the location's z, the larger this scale becomes, and it stretches the screen
        // offset below.
        val scale = view.projector.getCurrent() / location.z

        // SET POSITION
        var dx = RandomUtils.randomFloat(10f, 50f)
        dx *= scale

        var isBehind = false

        // Never for a large-dog gentleman; otherwise 10% of the time, and only when the gap
        // exceeds 20 scaled units.
        if (!isGentleman && Math.random() < 0.1 && dx > 20 * streetLife.vectorScale) {
            isBehind = true
        }

        if (isBehind) {
            dx = -dx
        }

        // directionSign makes a positive dx mean ahead of the man as he walks.
        dog.worldX = man.worldX + dx * man.directionSign
        dog.worldZ = man.worldZ
        dog.direction = man.direction
        dog.speed = man.speed
        streetLife.addActor(dog)

        // When populating with the dog ahead, both shift back by dx plus half the dog's width, so
        // their gap is kept: dx 30, width 40 and sign 1 move both by -50.
        if (populate && dx > 0){
            dx = (dx + dog.width / 2) * man.directionSign
            man.worldX -= dx
            dog.worldX -= dx
        }
        // The same anchor is used by both scripts, 2 for direction 2 and 1 otherwise, so man and
        // dog head for the same end.
        val anchor = if (man.direction == 2) 2 else 1

        val manScript = StreetWalkScript(man, street)
        manScript.targetAnchor = anchor
        man.toDisposeOnExit = true
        man.runScript(manScript)

        val dogScript = StreetWalkScript(dog, street)
        dogScript.targetAnchor = anchor
        dog.toDisposeOnExit = true
        dog.runScript(dogScript)
    }

    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 240000f)
    }
}
