/*
 * Creates a StrongWindSmoke from the shared sprite tree's "Puff2" textures when the part attaches,
 * and frees it on detach. Weather and light changes of the landscape context refresh its wind,
 * temperature and colour, and both doPlay and update go through updatePlay to start or stop the
 * puffs.
 */
package yo.lib.gl.stage.landscape.parts

import app.observable.LandscapeContextDelta
import smoke.StrongWindSmoke
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Smoke rising from a house's chimney at (chimneyX, chimneyY) of the house, in vector units,
 * blown by the wind, lit as the house is at its distance; it smokes while the landscape plays.
 */
class HouseSmokePart(private val chimneyX: Float, private val chimneyY: Float, distance: Float) : LandscapePart() {
    private var smoke: StrongWindSmoke? = null

    init {
        setDistance(distance)
    }

    override fun doAttach() {
        // Throws if the shared landscape sprite tree is not loaded when the part attaches.
        val tree = checkNotNull(CoreStage.getInstance().coreTexturesRepo.landscapeShareTask.spriteTree)
        val smoke = StrongWindSmoke(tree.getTextures("Puff2"))
        val vectorScale = vectorScale
        smoke.setX(chimneyX * vectorScale)
        smoke.setY(chimneyY * vectorScale)
        smoke.setScaleX(SCALE * vectorScale)
        smoke.setScaleY(SCALE * vectorScale)
        container.addChild(smoke)
        this.smoke = smoke
        // Gives the new smoke its wind, temperature, colour and play state at once, without
        // waiting for the next context change.
        update()
    }

    override fun doDetach() {
        // A detach with no smoke attached does nothing.
        val smoke = smoke ?: return
        container.removeChild(smoke)
        smoke.dispose()
        this.smoke = null
    }

    override fun doPlay(value: Boolean) {
        updatePlay()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather || delta.light) update()
    }

    private fun update() {
        val smoke = smoke ?: return
        // A missing wind speed (NaN) counts as calm, 0.
        val windSpeed = context.getWindSpeed().let { if (it.isNaN()) 0f else it }
        smoke.setWindSpeed(windSpeed)
        val temperature = context.getWeather().temperature.value
        smoke.setTemperature(if (temperature.isNaN()) 0f else temperature)
        val ct = smoke.requestColorTransform()
        // Colours the smoke for this part's distance, so a farther house's smoke takes that
        // distance's light.
        context.fillColorArray(ct, getDistance())
        smoke.applyColorTransform()
        updatePlay()
    }

    private fun updatePlay() {
        val smoke = smoke ?: return
        // Runs only when the smoke's play state differs from the part's, so a repeated call
        // neither adds puffs twice nor pools them twice.
        if (smoke.play == isPlay) return
        if (isPlay) smoke.populate() else smoke.returnPuffsToPool()
        smoke.setPlay(isPlay)
    }

    companion object {
        private const val SCALE = 0.5f

        /**
         * Adds the smoke of a chimney at (chimneyX, chimneyY) to the house part.
         */
        @JvmStatic
        fun add(house: LandscapePart, chimneyX: Float, chimneyY: Float, distance: Float): HouseSmokePart {
            val part = HouseSmokePart(chimneyX, chimneyY, distance)
            // The part attaches and plays through the house it is added to.
            house.add(part)
            return part
        }
    }
}
