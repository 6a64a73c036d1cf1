/*
 * Drives a plane through a landing as a per-tick state machine whose phase string moves from flyIn
 * to landing to taxi. The owner sets the runway ends and ground level. doStart pulls the plane
 * back by a brake distance and creates a silent, paused landing sound. Each onTimer moves the
 * plane by vx·dt, runs that phase's checks, turns the rotation in degrees into a signed radian
 * angle and updates the sound's pan and volume. The script finishes once taxiing passes the
 * runway's far end.
 */
package airport.runaway

import app.core.TimeUtils
import app.graphics.math.StreamSound
import app.prompt.Log2
import app.util.FadeMath
import rs.lib.mp.event.Event2
import kotlin.math.abs

class PlaneLanding constructor(plane: Plane) : PlaneScript(plane) {
    private var phase = "flyIn"
    private var runwayStartX = 0f
    private var runwayEndX = 100f
    private var groundY = 0f
    /**
     * NaN means the taxi start position has not been recorded yet.
     */
    private var taxiStartX = Float.NaN
    private var sound: StreamSound? = null
    private var brakeDistance: Float = 0f
    private var viewWidth = plane.view.width

    private fun playTireScreech() {
        val soundPool = plane.planesPart.getSoundPool()
        soundPool?.startSound("yolib/tire_screech_1", 0.2f, 0f, 0)
    }

    override fun onTimer(event: Event2) {
        val vectorScale = plane.vectorScale
        val actor = getActor()
        val now = TimeUtils.currentTimeMillis()
        val dt: Float = (now - lastTime) / Log2.timeDivisor
        lastTime = now
        // dt is divided by 1000, so vx is in world units per second of dt.
        val dx = actor.vx * dt / 1000f
        actor.setWorldX(actor.getWorldX() + dx)
        var volumeRatio = 1f

        var rotation = 0f
        if ("flyIn" == this.phase) {
            // This is the distance left to the runway's near end in the direction of travel:
            // runwayStartX when heading right, runwayEndX when heading left.
            val remainingX = if (actor.vx > 0) {
                runwayStartX - actor.getWorldX()
            } else {
                actor.getWorldX() - runwayEndX
            }
            if (remainingX < brakeDistance) {
                // The volume ramps up over the brake distance. For example, brakeDistance 400 and
                // remainingX 100 give 0.75.
                volumeRatio = 1 - remainingX / brakeDistance
            }
            if (remainingX < 0) {
                this.phase = "landing"
            }
        } else if ("landing" == phase) {
            // landing phase
            val dy = actor.vy * dt / 1000f
            actor.setWorldY(actor.getWorldY() + dy)

            // h is the height above the ground. Touchdown below needs a downward vy with worldY
            // reaching groundY, so y grows downward.
            val h = groundY - actor.getWorldY()
            val maxAngle = 2f
            // FadeMath.map turns h over 0..400·vectorScale into an angle with endpoints 2 and 10
            // degrees.
            rotation = FadeMath.map(h, 0f, 400 * vectorScale, maxAngle, 10f)
            if (actor.vy < 20 * vectorScale) {
                rotation = 0f
            }
            // On touchdown, y is clamped to the ground, taxiing begins and the tire screech plays
            // once.
            if (actor.vy > 0 && actor.getWorldY() >= groundY) {
                actor.setWorldY(groundY)
                this.phase = "taxi"
                playTireScreech()
            }
        } else if ("taxi" == phase) {
            val remainingX = if (actor.vx > 0) {
                runwayEndX - actor.getWorldX()
            } else {
                actor.getWorldX() - runwayStartX
            }
            val taxiRange = 200 * vectorScale
            if (remainingX < taxiRange) {
                // The volume fades to zero over the last taxiRange before the far runway end.
                volumeRatio = remainingX / taxiRange
            }
            if (remainingX < 0) {
                finish()
                return
            }
            val maxAngle = 2f
            if (taxiStartX.isNaN()) {
                // The first taxi tick records its start x. Later ticks ease the angle from 2 down
                // to 0 over taxiRange.
                taxiStartX = actor.getWorldX()
                rotation = maxAngle
            } else {
                val traveled = abs(actor.getWorldX() - taxiStartX)
                rotation = FadeMath.map(traveled, 0f, taxiRange, maxAngle, 0f)
            }
            // The plane slows by 0.9% per tick while faster than 150·vectorScale. For example, 300
            // becomes 297.3.
            actor.vx = if (abs(actor.vx) > 150 * vectorScale)
                actor.vx * 0.991f else {
                actor.vx
            }
        }

        // The angle is negated for rightward motion, then converted from degrees to radians.
        rotation = ((if (dx > 0) -rotation else rotation) * Math.PI / 180f).toFloat()
        actor.setRotation(rotation)
        if (sound != null) {
            // Screen x 0 pans to -1 and viewWidth pans to +1.
            sound!!.setPan(2 * (actor.getScreenX() / viewWidth) - 1)
            sound!!.setVolume(0.12f * volumeRatio)
        }


    }

    override fun doFinish() {
        sound?.dispose()
        sound = null
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        if (play) {
            // lastTime is reset on resume so the paused time is not counted as one large dt.
            lastTime = System.currentTimeMillis()
        }
        sound?.setEnabled(play)
    }

    override fun doStart() {
        val actor = getActor()
        this.lastTime = System.currentTimeMillis()
        // This equals 4·|vx|, the distance covered in four seconds at the starting speed. For
        // example, vx 100 gives 400.
        brakeDistance =
            1000 * abs(actor.vx) * 4 / 1000

        // move actor back by the brake distance
        actor.setWorldX(actor.getWorldX() + if (actor.vx > 0) -brakeDistance else brakeDistance)

        val soundManager = this.plane.soundManager
        val sound = StreamSound.createSound(soundManager, "yolib/landing_full")
        this.sound = sound
        // The sound starts silent and paused, and onTimer later supplies its volume from
        // volumeRatio.
        sound.setVolume(0f)
        sound.setEnabled(isPlay)
        sound.setPaused(true)
    }

    fun setRunwayStartX(value: Float) {
        runwayStartX = value
    }

    fun setRunwayEndX(value: Float) {
        runwayEndX = value
    }

    fun setGroundY(value: Float) {
        groundY = value
    }

}
