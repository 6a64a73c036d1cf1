/*
 * Spawns and tracks wind-driven balloon actors over a landscape view, gated by wind, weather,
 * temperature and time of day. Attaching sets up the shared DepthScaler, computes balloonRect (the
 * spawn area in the parent container's coordinates), may spawn one balloon at once and arms a
 * randomly delayed timer. Each timer tick launches a balloon from the windward edge and re-arms
 * the timer. balloonCount rises in createBalloon and falls when a balloon's onDisposed fires, and
 * it caps the fiesta burst.
 */
package balloon

import app.core.Logger
import app.core.FloatRange
import app.buffer.DepthScaler
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rectangle
import app.time.IdleTimer
import util.RandomUtils
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs
import kotlin.random.Random

class BalloonLandscapePart(name: String, tag: String) : LandscapePart(name, tag) {
    /**
     * Number of live balloons made here: incremented in createBalloon and decremented only by
     * actorDisposedListener when an actor is disposed.
     */
    private var balloonCount = 0
    private lateinit var balloonFactory: BalloonFactory
    private var lastBalloon: Balloon? = null
    @JvmField
    var stageSize = FloatRange(600f, 1200f)
    @JvmField
    var positioner = SpawnPositioner(this)
    private var projector = DepthScaler()
    private val fiestaTimer = IdleTimer(1000L, 1)
    /**
     * NaN until setScrollOffset is called; while it is NaN, updateRect leaves the mapped height
     * unchanged.
     */
    private var scrollOffset: Float = Float.NaN
    private val balloonRect = Rectangle(0f, 0f, 200f, 200f)
    private val deltaListener =
        object : EventListener<Event2?> {
            override fun onEvent(e: Event2?) {
                // A change of the view (its size, its projector) alters the spawn rect.
                updateRect()
            }
        }
    /**
     * Fires on each fiestaTimer tick: launches one balloon from the wind side, then re-arms the
     * timer through scheduleSpawn, which stops it instead when spawning is not allowed.
     */
    private val viewListener =
        object : EventListener<Event?> {
            override fun onEvent(e: Event?) {
                spawnBalloon(true)
                scheduleSpawn()
            }
        }
    private val actorDisposedListener =
        object : EventListener<Actor2dEvent?> {
            // Unregisters itself so each balloon lowers the count exactly once.
            override fun onEvent(e: Actor2dEvent?) {
                val actor = (e as Actor2dEvent).actor as Actor
                actor.onDisposed.remove(this)
                balloonCount -= 1
            }
        }

    override fun doInit() {
        balloonFactory = BalloonFactory(context)
    }

    /**
     * Allowed only while playing, with wind speed magnitude from 2 to 15, no rain, snow or hail,
     * temperature at least -15 and not night; for example, wind -5 passes and wind 1.5 blocks.
     */
    private fun isSpawnAllowed(): Boolean {
        val windSpeed = context.getWindSpeed()
        var allow = isPlay
        if (abs(windSpeed) < 2f || abs(windSpeed) > 15) allow = false
        val weather = context.getWeather()
        if (weather.sky.precipitation.isRain || weather.sky.precipitation.isSnow || weather.sky.precipitation.isHail) allow = false
        if (weather.temperature.value < -15) allow = false
        if (context.momentModel.isNight()) allow = false
        return allow
    }

    /**
     * updateRect must run before checkSpawn and scheduleSpawn, since every spawn position reads
     * balloonRect.
     */
    override fun doAttach() {
        // The reference size scales with vectorScale, for example 1024 at scale 1 or 2048 at scale
        // 2.
        val size = (1024 * vectorScale).toInt()
        projector.setReferenceRatio(size, size, 500f)
        projector.setCurrent(400f)
        projector.setScaleEnabled(false)
        projector.setOffsetEnabled(false)
        updateRect()
        checkSpawn()
        scheduleSpawn()
        view.changeEvent.add(deltaListener)
        fiestaTimer.onTick.add(viewListener)
    }

    override fun doDetach() {
        view.changeEvent.remove(deltaListener)
        fiestaTimer.onTick.remove(viewListener)
    }

    /**
     * Rebuilds balloonRect as the view, mapped from landscape space into the parent container's
     * space by its corners.
     */
    private fun updateRect() {
        val topLeft = landscape.localToGlobal(Point2(0f, 0f))
        val bottomRight = landscape.localToGlobal(Point2(view.width.toFloat(), view.height.toFloat()))
        val parentContainer = checkNotNull(parent).container
        parentContainer.globalToLocal(topLeft, topLeft)
        parentContainer.globalToLocal(bottomRight, bottomRight)
        val local = balloonRect
        local.setX(topLeft.x)
        local.setY(topLeft.y)
        local.setWidth(bottomRight.x - topLeft.x)
        local.setHeight(bottomRight.y - topLeft.y)
        val dx = view.getLocationShift().y
        if (!scrollOffset.isNaN()) {
            // For example, scrollOffset 100 and a location shift y of 40 add 60 to the height.
            local.setHeight(local.getHeight() + (scrollOffset - dx))
        }
    }

    private fun checkSpawn() {
        if (!context.momentModel.isNight() && isSpawnAllowed()) {
            // Gives about a one-in-ten chance that one balloon appears at a random spot on attach.
            if (Random.nextFloat() < 0.1) {
                spawnBalloon(false)
            }
        }
    }

    private fun createBalloon(): Balloon {
        // checkNotNull throws if the shared sprite tree is not loaded yet, and the cast assumes
        // the named object is a container.
        val container = checkNotNull(CoreStage.getInstance().coreTexturesRepo.landscapeShareTask.spriteTree).findDisplayObject("YoBalloon") as DisplayObjectContainer
        balloonFactory.configure(container)
        val balloon = Balloon(this, container)
        // Counting here and decrementing on disposal keeps balloonCount in step with live
        // balloons.
        balloonCount += 1
        balloon.onDisposed.add(actorDisposedListener)
        balloon.projector = projector
        balloon.toDisposeOnExit = true
        balloon.isWindDriven = true
        balloon.canLand = true
        return balloon
    }

    private fun spawnAt(x: Float, y: Float) {
        val balloon = createBalloon()
        balloon.screenX = x
        balloon.screenY = y
        balloon.scale = vectorScale
        balloon.worldZ = getRandomOffset()
        container.addChild(balloon)
        lastBalloon = balloon
    }

    private fun spawnAtCenter() {
        val x = balloonRect.getX() + balloonRect.getWidth() / 2
        val y = balloonRect.getY() + balloonRect.getHeight() * Random.nextFloat()
        spawnAt(x, y)
    }

    private fun spawnFallingBalloon() {
        val balloon = createBalloon()
        balloon.isRising = true
        // Vertical speed is between -15 and -40, scaled by vectorScale.
        balloon.vy = (-15f - 25f * Random.nextFloat()) * vectorScale
        balloon.worldZ = getRandomOffset()
        balloon.screenX = positioner.getSpawnX()
        // Starts below the rect's bottom edge by the balloon's scaled height, so it enters from
        // underneath.
        balloon.screenY = balloonRect.getY() + balloonRect.getHeight() + balloon.height * balloon.dobScale
        container.addChild(balloon)
    }

    private fun spawnFiesta() {
        if (!this.hasCustomContainer) {
            return
        }
        val maxBalloonCount = 5
        // With 5 balloons the burst still runs; from 6 on it is skipped.
        if (balloonCount > maxBalloonCount) {
            Logger.info("Fiesta skipped because there are more than $maxBalloonCount balloons")
            return
        }
        val count = 12
        for (i in 0 until count) {
            spawnFallingBalloon()
        }
    }

    private fun scheduleSpawn() {
        if (!isSpawnAllowed()) {
            fiestaTimer.stop()
            return
        }
        if (fiestaTimer.isRunning()) return
        val minInterval = 5f
        val maxInterval = 45f
        // The bounds are 5 and 2700 (45 * 60), and the result is multiplied by 1000 into a
        // millisecond delay; for example, 30 becomes 30000 ms.
        val interval = (RandomUtils.range(minInterval, maxInterval * 60f) * 1000).toLong()
        fiestaTimer.setDelay(interval)
        fiestaTimer.start()
    }

    override fun doPlay(value: Boolean) {
        super.doPlay(value)
        // Pausing stops the timer; scheduleSpawn restarts it only when spawning is allowed again.
        if (!value) fiestaTimer.stop()
        scheduleSpawn()
    }

    override fun doSpecialEvent(name: String?): Boolean {
        // Returns true only for the three names handled here; any other name yields false.
        when (name) {
            "spawnBalloon" -> {
                spawnBalloon(false)
                return true
            }
            "spawnDebugBalloon" -> {
                spawnAtCenter()
                return true
            }
            "fiesta" -> {
                spawnFiesta()
                return true
            }
        }
        return false
    }

    /**
     * Returns the live rectangle, which updateRect changes in place.
     */
    fun getBalloonRect(): Rectangle {
        return balloonRect
    }

    fun getRandomOffset(): Float {
        return RandomUtils.randomInRange(stageSize)
    }

    fun setScrollOffset(e: Float) {
        scrollOffset = e
        // While detached the value is only stored; the updateRect call in doAttach applies it
        // later.
        if (!isAttached) return
        updateRect()
    }

    open class SpawnPositioner(private val host: BalloonLandscapePart) {
        open fun getSpawnX(): Float {
            val t = host.getBalloonRect()
            val x0 = t.getX()
            val wid = t.getWidth()
            // The x lies between the rect's left edge and that edge plus its width, as picked by
            // RandomUtils.range.
            return x0 + RandomUtils.range(0f, wid)
        }
    }

    fun spawnBalloon(takeOff: Boolean) {
        val balloon = createBalloon()
        var x: Float
        if (takeOff) {
            // Start just outside the edge the wind blows from
            x = (0 - balloon.width * balloon.dobScale / 2)
            // For example, width 100 and dobScale 0.5 give x = -25 when the wind is zero or
            // positive, or rect width + 25 when it is negative.
            if (context.getWindSpeed() < 0) x = balloonRect.getWidth() + balloon.width * balloon.dobScale / 2
        } else {
            x = balloonRect.getX() + Random.nextFloat() * balloonRect.getWidth()
        }
        // In both modes the height position is random within the rect.
        val y = balloonRect.getY() + balloonRect.getHeight() * Random.nextFloat()
        spawnAt(x, y)
    }
}
