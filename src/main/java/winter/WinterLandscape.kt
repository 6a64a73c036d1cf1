/*
 * Assembles the winter valley scene. doInit creates a landscape view, puts a season book part in
 * it and adds all scenery, creature and effect parts to that book. Most parts get a parallax
 * distance, from 1000 for the foreground to 2000 for the mountains. The landscape also owns a wind
 * model and a valley sound controller built with it. Both take the play state at creation, follow
 * later changes through doPlayChange and are disposed in doDispose. The wind model is readable
 * from outside, so parts such as FirTrees can read its speed and subscribe to its changes.
 */
package winter

import app.core.FloatRange
import wind.WindModel
import balloon.BalloonLandscapePart
import util.RandomUtils
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.ImagePart
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.sound.ValleySoundController
import sprite.SpriteRangePart
import particles.ParticlePart

class WinterLandscape : Landscape() {
    /**
     * Set in doInit, and reading it earlier throws since it is lateinit; the private setter lets
     * parts read and subscribe but not replace it.
     */
    lateinit var windModel: WindModel
        private set
    private lateinit var soundController: ValleySoundController

    /**
     * Assumes doInit ran, since both lateinit fields are used here; the base cleanup runs last,
     * after wind and sound are released.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        landscapeView.setDepth(1200f)
        setLandscapeView(landscapeView)

        val seasonBookPart = SeasonBookPart("seasonBook")
        seasonBookPart.setup(this, 0)
        landscapeView.parts.add(seasonBookPart)

        // Created before any part is built, so parts that cast the landscape to reach it find it
        // already set.
        windModel = WindModel()
        windModel.setContext(context)
        windModel.isPlay = isPlay()

        val topPart = ImagePart("front", 50f)
        topPart.snowInWinter = true
        topPart.parallaxDistance = 1000f
        seasonBookPart.add(topPart)

        val firTrees = FirTrees()
        firTrees.parallaxDistance = 1000f
        seasonBookPart.add(firTrees)

        val stumpPart = ImagePart("stump", 50f)
        stumpPart.snowInWinter = true
        stumpPart.parallaxDistance = 1000f
        seasonBookPart.add(stumpPart)

        val hillLeftPart = ImagePart("hillLeft", 500f)
        hillLeftPart.snowInWinter = true
        hillLeftPart.parallaxDistance = 1200f
        seasonBookPart.add(hillLeftPart)

        // Unlike the ground pieces around them, the haystacks, fence, barn and windmill are not
        // marked snowInWinter.
        val haystackPart = ImagePart("haystack1", 400f)
        seasonBookPart.add(haystackPart)
        haystackPart.parallaxDistance = 1200f

        val haystackPart2 = ImagePart("haystack2", 400f)
        seasonBookPart.add(haystackPart2)
        haystackPart2.parallaxDistance = 1200f

        val fencePart = ImagePart("fence", 350f)
        seasonBookPart.add(fencePart)
        fencePart.parallaxDistance = 1200f

        // SheepPart decides for itself to skip its flock in winter.
        val sheepPart = SheepPart()
        seasonBookPart.add(sheepPart)
        sheepPart.parallaxDistance = 1500f

        val barnPart = ImagePart("barn", 450f)
        seasonBookPart.add(barnPart)
        barnPart.parallaxDistance = 1200f

        val windMillPart = WindMillPart("windMill", 450f)
        seasonBookPart.add(windMillPart)
        windMillPart.parallaxDistance = 1200f

        val bridgePart = ImagePart("bridge", 1500f)
        bridgePart.snowInWinter = true
        seasonBookPart.add(bridgePart)
        bridgePart.parallaxDistance = 1200f

        val bridgeShadowPart = ImagePart("bridgeShadow", 1500f)
        bridgeShadowPart.snowInWinter = true
        seasonBookPart.add(bridgeShadowPart)
        bridgeShadowPart.parallaxDistance = 1200f

        val riverWaterPart = RiverWaterPart()
        seasonBookPart.add(riverWaterPart)
        riverWaterPart.parallaxDistance = 1200f

        val riverBushRightPart = ImagePart("riverBushRight", 400f)
        riverBushRightPart.snowInWinter = true
        riverBushRightPart.parallaxDistance = 1200f
        seasonBookPart.add(riverBushRightPart)

        val riverBushLeftPart = ImagePart("riverBushLeft", 1000f)
        riverBushLeftPart.snowInWinter = true
        riverBushLeftPart.parallaxDistance = 1200f
        seasonBookPart.add(riverBushLeftPart)

        val birdsPart = BirdsPart(500f, "birds", "hillLeft")
        seasonBookPart.add(birdsPart)
        birdsPart.parallaxDistance = 1500f
        birdsPart.vectorHeight = 500f

        val villageHillPart = ImagePart("villageHill", 1500f)
        villageHillPart.snowInWinter = true
        villageHillPart.parallaxDistance = 1500f
        seasonBookPart.add(villageHillPart)

        val villagePart = VillagePart("village")
        villagePart.parallaxDistance = 1500f
        seasonBookPart.add(villagePart)

        val woodlandPart = ImagePart("woodland", 2000f)
        woodlandPart.snowInWinter = true
        woodlandPart.parallaxDistance = 1500f
        seasonBookPart.add(woodlandPart)

        val hillRightPart = ImagePart("hillRight", 1000f)
        hillRightPart.snowInWinter = true
        hillRightPart.parallaxDistance = 1200f
        seasonBookPart.add(hillRightPart)

        val hillRightFrontForestPart = ImagePart("hillRightFrontForest", 1000f)
        hillRightFrontForestPart.snowInWinter = true
        hillRightFrontForestPart.parallaxDistance = 1200f
        seasonBookPart.add(hillRightFrontForestPart)

        val hillRightBackForestPart = ImagePart("hillRightBackForest", 1800f)
        hillRightBackForestPart.snowInWinter = true
        hillRightBackForestPart.parallaxDistance = 1200f
        seasonBookPart.add(hillRightBackForestPart)

        val firRow = FirRow()
        firRow.parallaxDistance = 1200f
        seasonBookPart.add(firRow)

        // Placed at vectorX 250 and vectorY 950, close to the 240, 954 given to the particle part
        // below.
        val snowmanPart = SnowmanPart("snowman")
        snowmanPart.vectorX = 250f
        snowmanPart.vectorY = 950f
        snowmanPart.parallaxDistance = 1000f
        seasonBookPart.add(snowmanPart)

        val spriteRange = SpriteRangePart()
        spriteRange.spawnDistance = 1000f
        spriteRange.spawnChance = 0.1f
        spriteRange.xRange = FloatRange(400f, 820f)
        spriteRange.yRange = FloatRange(350f, 1100f)
        seasonBookPart.add(spriteRange)

        val balloonLandscapePart = BalloonLandscapePart("balloons", "hillRight")
        // The scroll offset is scaled like the spawn x, so 890 becomes 1780 at vectorScale 2.
        balloonLandscapePart.positioner = BalloonPlacement(balloonLandscapePart, landscapeView)
        balloonLandscapePart.setScrollOffset(890 * landscapeView.vectorScale)
        balloonLandscapePart.parallaxDistance = 1500f
        seasonBookPart.add(balloonLandscapePart)

        val mountainRow = MountainRow()
        seasonBookPart.add(mountainRow)
        mountainRow.parallaxDistance = 2000f

        val particlePart = ParticlePart(50f)
        particlePart.parallaxDistance = 1000f
        particlePart.x = 240f
        particlePart.y = 954f
        particlePart.spread = 0.1f
        particlePart.scale = 1f
        seasonBookPart.add(particlePart)

        // Added only when the context's model is enabled, and it gets no parallax distance.
        if (context.pelsaLixModel.isEnabled()) {
            seasonBookPart.add(PelsaLixPart())
        }

        // Receives windModel, which is why windModel is created near the top of doInit.
        soundController =
                ValleySoundController(
                        context,
                        windModel
                )
        // Play state is set before start, so the controller starts in the landscape's current
        // state.
        soundController.setPlay(isPlay())
        soundController.start()
    }

    /**
     * Forwards the new play state to the wind model and the sound controller.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.isPlay = play
        soundController.setPlay(play)
    }

    /**
     * Balloon spawn x is chosen 40% of the time in 0 to 350 and otherwise in 650 to 1280, leaving
     * 350 to 650 unused. The value is then multiplied by vectorScale, so 300 at scale 2 gives 600.
     */
    private class BalloonPlacement(
            private val balloonPart: BalloonLandscapePart,
            private val landscapeView: LandscapeView
    ) : BalloonLandscapePart.SpawnPositioner(balloonPart) {
        override fun getSpawnX(): Float {
            val x = if (Math.random() < 0.4) {
                RandomUtils.randomFloat(0f, 350f)
            } else {
                RandomUtils.randomFloat(650f, 1280f)
            }
            return x * landscapeView.vectorScale
        }
    }

    companion object {
    }
}
