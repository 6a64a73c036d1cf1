/*
 * One smoke particle, a Bitmap2 sprite moved on each tick by its Smoke. spawn copies the smoke's
 * opacity timing, places the sprite at the smoke origin and picks a random velocity, rotation and
 * scale. tick then adds per-tick steps to alpha, position, scale and rotation, adding gravity to
 * vertical speed. Opacity rises from baseRate to intensity over riseTimeMs, holds until
 * lifetimeMs, then fades; once alpha goes below zero, the puff hides and is marked dead so it can
 * be pooled.
 */
package smoke

import app.core.Logger
import util.RandomUtils
import rs.lib.mp.pixi.Bitmap2
import kotlin.math.PI
import kotlin.math.sqrt

class Puff(dob: Bitmap2, smoke: Smoke) {
    private val sprite: Bitmap2 = dob
    private val smoke: Smoke = smoke
    private var startTimeMs = 0L
    private var alpha = 1f
    private var alphaPerTick = 0f
    private var initialValue = 0f
    private var targetValue = 0f
    private var riseTimeMs = 0L
    private var holdTimeMs = 0L
    private var cachedGrowthRate = 0f
    private var initialScale = 0f
    private var scaleRate = 0f
    private var positionY = 0f
    private var velocityY = 0f
    private var rotationSpeed = 0f
    private var holdEndMs = 0L
    private var positionX = 0f
    private var velocityX = 0f
    private var gravity = 0f
    private var baseX = 0f
    private var baseY = 0f
    private var dead = false


    fun isDead(): Boolean {
        return dead
    }

    fun removeFromParent() {
        smoke.getParentContainer().removeChild(sprite)
    }

    fun hide() {
        sprite.setVisible(false)
        dead = true
    }

    fun tick(currentMs: Long) {
        // holdEndMs is the elapsed time at which the current opacity phase ends; only crossing it
        // recomputes the phase, and the fade phase sets it to 1000000.
        if (currentMs - startTimeMs >= holdEndMs) {
            updateTimeState(currentMs)
        }
        this.alpha += alphaPerTick
        // Once the fade drives alpha below zero, the puff hides and is marked dead, so Smoke moves
        // it into the pool.
        if (alpha < 0) {
            hide()
            return
        }
        sprite.setAlpha(alpha)
        this.positionX += velocityX
        velocityY += gravity
        positionY += velocityY
        sprite.setX(positionX)
        sprite.setY(positionY)
        val scale = sprite.getScale() + scaleRate
        sprite.setScale(scale)
        sprite.setRotation(sprite.getRotation() + rotationSpeed)
    }

    fun handleSmokeChange(currentMs: Long) {
        if (currentMs == -1L) {
            Logger.severe("handleSmokeChange(), currentMs is undefined")
        }
        updateTimeState(currentMs)
        updateVelocityX()
        val expansionRate = smoke.expansionRate / smoke.tickMs
        // scaleRate is only ever raised here, never lowered.
        if (expansionRate > scaleRate) {
            scaleRate = expansionRate
        }
    }

    private fun copySmokeState() {
        initialValue = smoke.baseRate
        targetValue = smoke.intensity
        riseTimeMs = smoke.riseTimeMs
        holdTimeMs = smoke.lifetimeMs
        cachedGrowthRate = smoke.growthRate
    }

    private fun resetMotion() {
        positionX = 0f
        velocityX = 0f
        positionY = 0f
        velocityY = 0f
        gravity = 0f
    }

    private fun updateVelocityX() {
        val frameRate = smoke.framesPerSecond
        velocityX = baseX + smoke.drift / frameRate
    }

    private fun updateVelocityY() {
        val framesPerSecond = smoke.framesPerSecond
        val seaLevelMs = 5.4f
        val seaLevelMs2 = 0.2f
        // Per-second values become per-tick values: at 25 frames per second, velocityY starts
        // 0.216 below baseY and gravity is -0.00032 per tick.
        velocityY = baseY - seaLevelMs / framesPerSecond
        gravity = -seaLevelMs2 / (framesPerSecond * framesPerSecond)
    }

    private fun updateTimeState(currentMs: Long) {
        if (currentMs == -1L) {
            Logger.severe("updateTimeState(), currentMs is undefined")
            return
        }
        val timeMs = currentMs - startTimeMs
        // A live puff adopts the smoke's current settings only when the smoke's growthRate has
        // risen above the cached one.
        if (smoke.growthRate > cachedGrowthRate) {
            copySmokeState()
        }
        val tickMs = smoke.tickMs
        if (timeMs <= riseTimeMs) {
            val z = targetValue - initialValue
            // Example with tickMs 40, riseTimeMs 200, initial 0 and target 0.8: alphaStep is 0.16
            // per tick, and at 100 ms alpha is 0.4.
            val alphaStep = z / (riseTimeMs.toFloat() / tickMs)
            alpha = initialValue + alphaStep * timeMs / tickMs
            holdEndMs = riseTimeMs
            alphaPerTick = alphaStep
        } else if (timeMs <= holdTimeMs) {
            alpha = targetValue
            alphaPerTick = 0f
            holdEndMs = holdTimeMs
        } else {
            // The fade loses growthRate of alpha per second; with growthRate 0.65 and tickMs 40,
            // that is 0.026 per tick.
            val alphaStep = -cachedGrowthRate / (1000f / tickMs)
            alpha = targetValue + alphaStep * (timeMs - holdTimeMs) / tickMs
            holdEndMs = 1000000L
            alphaPerTick = alphaStep
        }
    }

    fun spawn(startTime: Long) {
        startTimeMs = startTime
        // Zeroing holdEndMs makes the closing tick recompute the opacity phase, replacing the
        // alpha of 1 set below.
        holdEndMs = 0L
        copySmokeState()
        alpha = 1f
        alphaPerTick = 0f
        resetMotion()
        val s = smoke
        val point = s.scratchPoint
        val parent = s.getParentContainer()
        val smoke = smoke
        // When puffs are drawn into another container, the smoke's origin is converted into that
        // container's coordinates; otherwise the puff starts at 0,0.
        if (smoke != parent) {
            point.x = 0.0f
            point.y = 0.0f
            smoke.localToGlobal(point, point)
            parent.globalToLocal(point, point)
            positionX = point.x
            positionY = point.y
        }
        val frameRate = smoke.framesPerSecond
        val windValue = smoke.getWindValue()
        val windSpeed2 = windValue * windValue

        // The spread follows the unit direction of (5, windValue): with no wind, rangeX equals
        // spread and rangeY is 0; with windValue 5, both are about 0.71 times spread.
        val windSpeed = sqrt((windSpeed2 + 25).toDouble()).toFloat()
        val rangeX = 5 * smoke.spread / windSpeed
        val rangeY = windValue * smoke.spread / windSpeed
        baseX = lerpRandom(-rangeX, rangeX) / frameRate
        baseY = lerpRandom(-rangeY, rangeY) / frameRate
        baseX = baseX + smoke.spawnOffsetX / frameRate
        baseY += smoke.spawnOffsetY / frameRate
        updateVelocityX()
        updateVelocityY()
        val rotationRadians = SPAWN_ROTATION_RANGE
        rotationSpeed = (if (smoke.rotating) lerpRandom(-rotationRadians, rotationRadians) else 0f) / frameRate
        sprite.setRotation(0f)
        initialScale = lerpRandom(smoke.scaleRange.min, smoke.scaleRange.max)
        sprite.setScaleX(initialScale)
        sprite.setScaleY(initialScale)
        scaleRate = smoke.expansionRate / frameRate
        sprite.setVisible(true)
        tick(startTime)

    }

    fun setDead(dead: Boolean) {
        this.dead = dead
    }

    companion object {

        private val SPAWN_ROTATION_RANGE = PI.toFloat() / 4

        private fun lerpRandom(min: Float, max: Float): Float {
            return min + (max - min) * RandomUtils.nextFloat(0f, 1f)
        }
    }

}
