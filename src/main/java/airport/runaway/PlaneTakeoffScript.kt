/*
 * Moves a plane across the view in a takeoff. It starts one takeoff distance beyond the edge
 * behind it and rolls level until it passes flyThreshold relative to the view center. It then
 * pitches up and climbs until it is the same distance beyond the far edge, where it finishes.
 * doStart must run before onTimer, because it sets that distance, the start position and the time
 * base.
 */
package airport.runaway

import app.core.BuildConfig
import app.graphics.math.SoundClip
import app.graphics.math.SoundFactory
import util.RandomUtils
import rs.lib.mp.event.Event2
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class PlaneTakeoffScript(plane: Plane) : PlaneScript(plane) {
    private var minX = 0f
    private var maxX = 100f
    private var angle = 0f
    private var startX = 100f
    private var flyThreshold = Float.NaN
    private val viewWidth: Float = plane.view.width.toFloat()
    private var sound: SoundClip? = null
    private var state = "running"
    private var takeoffDistance = 0f
    fun setMinX(value: Float) {
        minX = value
    }

    fun setMaxX(value: Float) {
        maxX = value
    }

    fun setStartX(value: Float) {
        startX = value
    }

    fun setFlyThreshold(value: Float) {
        flyThreshold = value
    }

    protected override fun onTimer(event: Event2) {
        val scale = plane.vectorScale
        val a = getActor()
        val t = System.currentTimeMillis()
        // duration holds the time of the previous tick. The elapsed milliseconds are divided by
        // timeSpeed, and the /1000 below turns them into seconds.
        val deltaSec = (t - duration) / BuildConfig.timeSpeed
        duration = t
        var distanceFromCenter = (a.worldX - viewWidth / 2)
        // The sign is flipped for planes moving left, so a positive distance always means past the
        // center in the direction of travel.
        if (a.vx < 0) distanceFromCenter = -distanceFromCenter
        val absDistance = abs(distanceFromCenter)

        val deltaX: Float
        val deltaY: Float
        when(state) {
            "running" -> {
                deltaX = a.vx * deltaSec / 1000
                deltaY = 0f
                if (distanceFromCenter > flyThreshold) {
                    state = "flying"
                }
            }
            "flying" -> {
                // With a view of 1000 and a takeoffDistance of 600, the plane finishes past 1100
                // from the center, which mirrors its start at -1100.
                if (distanceFromCenter > takeoffDistance + viewWidth / 2) {
                    finish()
                    return
                }
                // Nose goes up by pi/900 radians per tick
                val angleDelta = if (a.vx > 0) -0.0034906585f else 0.0034906585f
                angle += angleDelta
                a.rotation = angle
                val d = (a.vx * deltaSec / 1000).toDouble()
                // Heading right, the angle falls while d is positive. Heading left, d is negative
                // while the angle rises. In both cases deltaY comes out negative.
                deltaX = (cos(angle.toDouble()) * d).toFloat()
                deltaY = (d * sin(angle.toDouble())).toFloat()
                a.vy += -300f * deltaSec / 1000 * scale
            }

            else -> throw IllegalStateException("Unexpected state=$state")
        }
        a.worldX += deltaX
        a.worldY += deltaY
        // Speed grows only while worldX lies between minX and maxX, and it grows in the direction
        // the plane already moves.
        if (a.worldX > minX && a.worldX < maxX) {
            val deltaVx = 45.9375f * deltaSec / 1000 * scale
            a.vx += if (a.vx < 0) -deltaVx else deltaVx
        }
        val sound = sound ?: return
        val d1 = a.worldX
        val d2 = viewWidth
        val pan = 2 * d1 / d2 - 1
        // Inside the view the sound keeps full rate, and outside it the rate falls linearly. With
        // a view of 1000, a takeoffDistance of 600 and an absDistance of 800, this gives 1 -
        // 300/600 = 0.5, then 0.4 after the 0.8 factor.
        var speed = if (absDistance > viewWidth / 2) 1 - (absDistance - viewWidth / 2) / takeoffDistance else 1f
        speed *= 0.8f
        sound.setPosition(pan.toFloat())
        sound.speed = speed
    }

    protected override fun doStart() {
        duration = System.currentTimeMillis()
        if (flyThreshold.isNaN()) {
            flyThreshold = RandomUtils.range(-700f, -300f)
        }
        // The takeoff distance is three seconds of travel, so a vx of 200 gives 600.
        takeoffDistance = abs(getActor().vx) * 3000 / 1000
        getActor().worldX = (if (getActor().vx > 0) -takeoffDistance else viewWidth + takeoffDistance)
        val plane = plane
        val sound = SoundFactory.createStreamSound(plane.soundManager, "yolib/jet1_loop.ogg")
        sound.layer = 1
        sound.enabled = isPlay
        sound.setPlaying(true)
        this.sound = sound
    }

    protected override fun doPlay(play: Boolean) {
        super.doPlay(play)
        if (play) {
            // Resetting the time base on resume keeps the paused time out of the next step.
            duration = System.currentTimeMillis()
        }
        sound?.enabled = play
    }

    protected override fun doFinish() {
        sound?.dispose()
        sound = null
    }
}
