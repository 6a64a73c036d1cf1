/*
 * Animates small car lights along a ramp clip. On attach it places a sibling container straight
 * above the ramp, copying its position and scale. It fills that container with 20 lights, plus a
 * police light when the sky is dark. Each light's scale field holds its signed step, and the timer
 * listener moves every light by that step, wrapping it between 10 and 510 units. The timer runs
 * only while the part is playing. Any light, weather or full change rebuilds all lights with new
 * speeds and colours.
 */
package city

import java.util.ArrayList

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer

import app.core.BuildConfig
import app.time.IdleTimer
import util.RandomUtils

import yo.lib.mp.gl.landscape.core.LandscapePart
import app.observable.LandscapeContextDelta

class RampCarLights : LandscapePart("ramp_mc") {
    private lateinit var carLightsSprite: DisplayObjectContainer
    private lateinit var carLights: ArrayList<SizedSprite>
    /**
     * The timer interval is 40 times BuildConfig.timeScale; the tick listener divides each step by
     * the same factor.
     */
    private val timer = IdleTimer((BuildConfig.timeScale * 40f).toLong())

    init {
        parallaxDistance = 1500f
    }

    private val tickListener = object : EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            val vectorScale = vectorScale
            val n = carLights.size
            for (i in 0 until n) {
                val sl = carLights[i]
                // Scale is used as the signed distance moved per tick, not as a size factor.
                sl.x += sl.scale / BuildConfig.timeScale
                // Lights wrap around: a light moving right past 510 * vectorScale jumps to 10 *
                // vectorScale, and one moving left past 10 * vectorScale reappears at 510 *
                // vectorScale.
                if (sl.x > 510 * vectorScale) {
                    sl.x = 10 * vectorScale
                } else if (sl.x < 10 * vectorScale) {
                    sl.x = 510 * vectorScale
                }
            }
        }

    }

    private fun clearCarLights() {
        val n = carLights.size
        for (i in 0 until n) {
            val sl = carLights[i]
            sl.requireParent().removeChild(sl)
        }
        // The list is replaced with a new one, not cleared in place.
        carLights = ArrayList()
    }

    private fun placeCarLights(isNight: Boolean) {
        val vectorScale = vectorScale
        clearCarLights()
        for (i in 1..20) {
            val sl = addCarLight("light_" + i + "_mc", isNight)
            // Start positions are spread at random over the same 10 to 510 range that the tick
            // listener wraps over.
            sl.x = RandomUtils.randomFloat(10f, 510f) * vectorScale
            sl.y = 0f
        }
        if (isNight) {
            val sl = addCarLight("police_mc", isNight)
            sl.x = RandomUtils.randomFloat(10f, 510f) * vectorScale
            sl.y = 0f
        }
    }

    /**
     * Creates a car light with a random speed and direction; at night it is white or red,
     * by day it takes a random car colour.
     */
    private fun addCarLight(name: String, isNight: Boolean): SizedSprite {
        val s = 2f
        val light = SizedSprite(s * vectorScale, s * vectorScale)
        carLightsSprite.addChild(light)
        // This random flag sets the direction: enabled lights get a positive step and move right,
        // the others a negative step and move left.
        light.isEnabled = Math.random() < 0.5
        val v = (0.2f + Math.random() * 0.4f).toFloat()
        // One light in ten gets speed 1; the rest get 0.2 to 0.6. For example, a random value of
        // 0.25 gives 0.2 + 0.1 = 0.3 before it is multiplied by vectorScale.
        var dy = if (Math.random() < 0.1f) 1f else v
        dy *= vectorScale
        light.scale = if (light.isEnabled) dy else -dy
        carLights.add(light)
        val day = !isNight
        light.setColor(
            if (day) ColorUtil.mix(RandomUtils.randomElement(carColors), 0.2f, 0xffffff)
            else if (light.isEnabled) 0xffffff
            else 0xff0000
        )
        return light
    }

    private fun syncTimer() {
        timer.setRunning(isPlay)
    }

    private fun update() {
        updateLight()
    }

    private fun updateLight() {
        setDistanceColorTransform(dob, 1500f)
        // The container's colour transform is requested, filled with the distance-500 light
        // colour, and then applied, in that order.
        val incomingLightColorTransform = carLightsSprite.requestColorTransform()
        context.fillColorArray(incomingLightColorTransform, 500f, "light")
        carLightsSprite.applyColorTransform()
        val isNight = context.skyLightModel.isDark()
        clearCarLights()
        placeCarLights(isNight)
    }

    override fun doAttach() {
        // Attaching requires dob and its parent to be present.
        val d = checkNotNull(dob)
        val parent = d.requireParent()
        val carLightsSprite = DisplayObjectContainer()
        carLightsSprite.name = "carLights_${d.name}"
        // Inserting at the ramp's index + 1 draws the lights directly over the ramp.
        parent.addChildAt(carLightsSprite, parent.children.indexOf(d) + 1)
        carLightsSprite.x = d.x
        carLightsSprite.y = d.y
        carLightsSprite.scaleX = d.scaleX
        carLightsSprite.scaleY = d.scaleY
        this.carLightsSprite = carLightsSprite
        carLights = ArrayList<SizedSprite>()
        update()
        // The listener is registered before syncTimer can start the timer, so no event is missed.
        this.timer.event.addListener(tickListener)
        syncTimer()
    }

    override fun doPlay(play: Boolean) {
        syncTimer()
    }

    override fun doDetach() {
        // The timer is stopped and its listener removed, so the discarded lights get no more
        // ticks.
        timer.stop()
        clearCarLights()
        val parent = carLightsSprite.requireParent()
        parent.removeChild(carLightsSprite)
        timer.event.removeListener(tickListener)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Weather changes also go through update, which at present does the same rebuild as a
        // light change.
        if (delta.all || delta.weather) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    companion object {
        private val carColors = intArrayOf(
            0x10670e,
            0x2b268b,
            0x2b268b,
            0,
            0,
            0x8762a3,
            0xaa2610,
            0xaa2610,
            0xaa2610,
            0xcb390c,
            0x8d5e0d
        )
    }

}
