/*
 * Assembles a seasonal landscape scene and runs its wind and sound for as long as the landscape
 * lives. doInit creates the view with its hit tester and a season book part that holds every other
 * part. It then creates the shared wind model and, last, the sound controller, which needs that
 * wind model. Play-state changes are forwarded to both the wind model and the sound controller,
 * and disposal releases both before the base class cleans up.
 */
package app.pelsalix

import java.util.ArrayList
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.PolylineHitTester
import yo.lib.mp.gl.landscape.parts.ForegroundPart
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.ImagePart
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import rs.lib.mp.pixi.Point2
import app.landscape.components.MountainsComponent
import house.House
import balloon.BalloonLandscapePart
import app.boat.BoatPart
import app.core.FloatRange
import app.flying.FlyingPart
import app.horse.HorseAndBridgePart
import app.horse.HorseAnimation
import app.pine.Pine
import wind.WindModel

class SeasonLandscape : Landscape() {

    /**
     * Set once in doInit and read by doPlayChange and the sound controller. Because it is
     * lateinit, accessing it before doInit throws.
     */
    lateinit var windModel: WindModel
        private set

    private lateinit var soundController: SeasonSoundController

    /**
     * Public and lateinit: it is set in doInit and cannot be read before then.
     */
    lateinit var pine: Pine


    override fun doInit() {
        val block = LandscapeView(this)
        block.setScrollDistance(200f)
        setLandscapeView(block)
        // The hit area is bounded by a polyline of nine points running from x 0 to x 960, with y
        // between 680 and 760.
        block.hitTester = (
            PolylineHitTester(
            arrayOf(
                Point2(0f, 745f),
                Point2(105f, 745f),
                Point2(230f, 680f),
                Point2(320f, 680f),
                Point2(480f, 760f),
                Point2(630f, 730f),
                Point2(710f, 740f),
                Point2(770f, 690f),
                Point2(960f, 726f)
            )
        ))
        val book = SeasonBookPart("seasonBook")
        book.setup(this, 0)
        block.parts.add(book)

        // Created here, before the sound controller that takes it, and given the landscape's
        // current play state.
        val windModel = WindModel()
        windModel.setContext(context)
        windModel.isPlay = isPlay()
        this.windModel = windModel

        var bunch: LandscapePart = ForegroundStonesLandscape()
        book.add(bunch)

        bunch = MountainsComponent()
        book.add(bunch)

        val part = House()
        part.parallaxDistance = 400f
        book.add(part)
        pine = Pine()
        pine.parallaxDistance = 400f
        book.add(pine)
        // The four far images at distance 600 are marked to snow in winter; the nearer images at
        // 400 are not.
        var imagePart: ImagePart = ImagePart("farForest_mc", 800f)
        imagePart.parallaxDistance = 600f
        imagePart.snowInWinter = true
        book.add(imagePart)
        imagePart = ImagePart("farField_mc", 800f)
        imagePart.parallaxDistance = 600f
        imagePart.snowInWinter = true
        book.add(imagePart)
        imagePart = ImagePart("farRightForest_mc", 800f)
        imagePart.parallaxDistance = 600f
        imagePart.snowInWinter = true
        book.add(imagePart)
        imagePart = ImagePart("centerGround_mc", 600f)
        imagePart.parallaxDistance = 600f
        imagePart.snowInWinter = true
        book.add(imagePart)
        imagePart = ImagePart("smallTrees_mc", 600f)
        imagePart.parallaxDistance = 400f
        book.add(imagePart)
        imagePart = ImagePart("pagoda_mc", 600f)
        imagePart.parallaxDistance = 400f
        book.add(imagePart)
        imagePart = ImagePart("bridgeReflection_mc", 400f)
        imagePart.parallaxDistance = 400f
        book.add(imagePart)
        imagePart = ImagePart("leftWaterStones_mc", 400f)
        imagePart.parallaxDistance = 400f
        book.add(imagePart)
        imagePart = ImagePart("rightWaterStones_mc", 400f)
        imagePart.parallaxDistance = 400f
        book.add(imagePart)
        imagePart = ImagePart("piles_mc", 400f)
        imagePart.parallaxDistance = 400f
        book.add(imagePart)
        imagePart = ImagePart("bridge_mc", 400f)
        imagePart.parallaxDistance = 400f
        book.add(imagePart)
        var easterPart: LandscapePart = PelsaLixLandscapePart()
        easterPart.parallaxDistance = 400f
        book.add(easterPart)
        val forePart = ForegroundPart("rightGround_mc", 400f, 600f)
        forePart.parallaxDistance = 400f
        forePart.isExtended = true
        book.add(forePart)

        // The birds are tied to bridge_mc, the same name the horse part uses for its bridge.
        var birdsPart = BirdsPart(300f, "birds_mc", "bridge_mc")
        birdsPart.parallaxDistance = 600F
        book.add(birdsPart)
        birdsPart.vectorHeight = 150F

        val boat = BoatPart()
        // The boat picks distances from 400 to 700 and delays from 1000 to 2500.
        boat.distanceRange = FloatRange(400f, 700f)
        boat.delayRange = FloatRange(1000f, 2500f)
        book.add(boat)

        easterPart = BalloonLandscapePart("balloons", "farForest_mc")
        // The balloon offset scales with the view's vector scale: with a scale of 0.5 it becomes
        // 412.5.
        easterPart.setScrollOffset(825f * block.vectorScale)
        book.add(easterPart)

        val snowman = SnowmanPart("snowman")
        snowman.vectorX = 720f
        snowman.vectorY = 850f
        book.add(snowman)
        snowman.parallaxDistance = 600f

        addHorseAndBridge(book)
        val flyingPart = FlyingPart(260f)
        flyingPart.minY = 920f
        flyingPart.maxY = 930f
        flyingPart.speed = 0.1f
        flyingPart.alpha = 1f
        book.add(flyingPart)

        // The flock part is added only when the context's birds option is enabled at init time;
        // this class does not check it again later.
        if (context.birdsOption().isEnabled) {
            easterPart = BirdFlockPart()
            book.add(easterPart)
        }

        // Created last so it can take the finished wind model. It begins listening and playing
        // once start is called.
        val sc = SeasonSoundController(context, windModel)
        sc.setPlaying(isPlay())
        sc.start()
        soundController = sc
    }

    /**
     * Adds one horse animation, unmirrored and with no delay, at 500, 825, moving at speed 1.2 at
     * distance 600.
     */
    private fun addHorseAndBridge(parent: LandscapePart) {
        val horse = HorseAndBridgePart("horse_mc", "bridge_mc")
        val list = ArrayList<HorseAnimation>()
        val animation = HorseAnimation()
        animation.enabled = true
        animation.mirrored = false
        animation.delay = 0f
        animation.x = 500f
        animation.y = 825f
        list.add(animation)
        horse.setAnimations(list)
        horse.distance = 600f
        horse.parallaxDistance = 600f
        horse.speed = 1.2f
        parent.add(horse)
    }

    override fun doPlayChange(isPlay: Boolean) {
        windModel.isPlay = isPlay()
        soundController.setPlaying(isPlay)
    }

    /**
     * Releases the wind model and the sound controller before the base class disposes the rest.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    companion object {
    }
}
