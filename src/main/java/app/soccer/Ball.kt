/*
 * Simulates a ball kicked by a dragged foot. Each update applies gravity with quadratic drag and
 * moves the ball sideways by spin. It then bounces the ball off the side walls and calls
 * game.setScoreFoot while the ball is below the bottom. Last it runs handleKick, which pushes an
 * overlapping, falling ball out of the foot, sends it upward and sets spin from the impact. The
 * position and scale setters write straight through to the clip.
 */
package app.soccer

import app.util.FadeMath
import rs.lib.mp.pixi.Bitmap2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

class Ball(private val game: FootballScreen, val clip: Bitmap2) {
    private var verticalVelocity = 0f
    private var spinRate = 0f
    private var verticalAcceleration = 0f
    private var rotationStep = 0f
    private var spin = 0f
        set(value) {
            field = value
            updateRotationStep()
        }

    private fun playKick(bounceFactor: Float) {
        val volume = 20 * FadeMath.interpolate(
            abs(bounceFactor), 4f, 7f, 0.1f, 0.7f
        )
        game.playSound("soccer_kick", volume, posX)
    }

    var posY = 0f
        set(value) {
            field = value
            clip.y = value
        }

    var posX = 0f
        set(value) {
            field = value
            clip.x = value
        }
    private var mass = 1f
    /**
     * Turns spin times 10 degrees into radians added to the clip's rotation each update; spin 1.8
     * gives 18 degrees, about 0.314 rad.
     */
    private fun updateRotationStep() {
        rotationStep =
            (spin * 10 * PI / 180.0f).toFloat()
    }

    private var targetScale = -1f
    private var scaleRate = -1f
    var baseSize = 0f
    /**
     * Clip scale is scale divided by baseSize, so baseSize must be nonzero before scale is set.
     */
    var scale = 0f
        set(value) {
            if (field == value) return
            field = value
            val s = value/baseSize
            clip.scaleX = s
            clip.scaleY = s
        }


    fun setTargetScale(scale: Float) {
        // A NaN factor counts as 1; at 0.02 per millisecond, growing from 50 to 100 takes 2500 ms.
        targetScale = baseSize * (if (!scale.isNaN()) scale else 1f)
        scaleRate = 0.02f
    }

    fun clear() {
    }

    fun handleKick() {
        val level = game.level
        val foot = game.foot
        val r = foot.speedLimit + scale
        val dx = posX - foot.lastX
        val dy = posY - foot.lastY
        val d = sqrt(
            (dx.toDouble().pow(2) + dy.toDouble().pow(2))
        ).toFloat()
        // A kick needs overlap (distance under r) and a falling ball (positive verticalVelocity,
        // since y grows downward).
        val penetrationDepth = d - r
        if (penetrationDepth < 0 && 0 < verticalVelocity) {
            game.onGoal()
            // Moves the ball out along the foot-to-ball line to exactly distance r: d 30 and r 40
            // give depth -10, pushing the ball 10 further out.
            posX -= dx * penetrationDepth / d
            posY -= dy * penetrationDepth / d
            val dx2 = posX - foot.lastX
            val dy2 = posY - foot.lastY
            val d2 = sqrt(
                (dx2.toDouble().pow(2) + dy2.toDouble().pow(2))
            ).toFloat()
            var footImpactDirectionX = dx2 / d2
            val footImpactDirectionY = -(if (dy2 > 0) 0f else dy2) / d2
            if (footImpactDirectionY < 0) {
                throw Error("cosFootImpactAngle < 0")
            }
            val squash =
                1f * level.squash
            val footHasVy = foot.velocity.y > -0.5
            if (verticalVelocity < 4) {
                verticalVelocity = 4f
            }
            // slow balls get a boost, sometimes with an extra random bounce
            if (abs(verticalVelocity) < 5) {
                verticalVelocity = verticalVelocity * 1.2f
                // With probability level.damping, and only if the foot is not rising faster than
                // 0.5, the boosted speed is multiplied again by level.maxBounce.
                if (footHasVy && Random.nextFloat() < level.damping) {
                    verticalVelocity *= level.maxBounce
                }
                verticalVelocity *= squash
            }

            if (posY > foot.lastY) {
                verticalVelocity = 8f
            }
            // Negating sends the ball upward, and then the foot's own vertical velocity is added
            // to the kick.
            verticalVelocity = -verticalVelocity

            verticalVelocity += foot.velocity.y
            playKick(verticalVelocity)

            // stretch is 2(1 - e^(-|x|·level.stretch)), which stays below 2; for |x| 1 and
            // level.stretch 1 it is about 1.26, and its sign follows the side of the impact.
            val stretch = 2f * (1 - exp((-abs(footImpactDirectionX) * level.stretch).toDouble())).toFloat()
            spin = if (footImpactDirectionX < 0) -stretch else stretch
            spin = spin + foot.velocity.x

            updateRotationStep()
        }
    }

    fun update(dt: Long) {
        val dtSecs = dt.toFloat() / 1000f
        val gravity = 9.8f * mass
        verticalAcceleration =
            (gravity + (if (verticalVelocity > 0) -0.02f * verticalVelocity * verticalVelocity else 0.02f * verticalVelocity * verticalVelocity) * gravity) / mass

        spin += spinRate * dtSecs
        verticalVelocity += verticalAcceleration * dtSecs

        val gameScale = game.scale
        posX += (spin * dtSecs * 200f * gameScale)
        posY += (verticalVelocity * dtSecs * 200f * gameScale)

        val bottom = game.y + game.height
        if (posY - this.scale > bottom) {
            game.setScoreFoot(this)
        }

        val level = game.level

        if (posX - this.scale < game.x) {
            posX = game.x + this.scale
            // At the left wall spin is reversed and then raised to at least restitution. At the
            // right wall it is clamped first and then negated, leaving it at most -restitution.
            spin = -spin
            if (spin < level.restitution) {
                spin = level.restitution
            }
        } else if (posX + this.scale > game.x + game.width) {
            posX = game.x + game.width - this.scale
            if (spin < level.restitution) {
                spin = level.restitution
            }
            spin = -spin
        }

        handleKick()

        clip.rotation = clip.rotation + rotationStep

        if (targetScale != -1f) {
            // the scale rate is applied per millisecond
            val value = scaleRate * dt.toFloat()
            if (targetScale > scale) {
                scale += value
                if (scale >= targetScale) {
                    scale = targetScale
                    targetScale = -1f
                }
            } else {
                scale -= value
                if (scale <= targetScale) {
                    scale = targetScale
                    targetScale = -1f
                }
            }
        }
    }

    companion object {
    }
}
