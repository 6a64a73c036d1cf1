/*
 * Tints a city lights layer and makes taps refresh the landscape. On attach, and on any full or
 * light context change, it re-tints the body clip and any snow clip for distance 1500. It shows
 * the lights clip only when the sky light model reports dark, tinting it for the nearer distance
 * 200.
 */
package city

import app.observable.LandscapeContextDelta

import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.InputEvent

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * City landscape lights layer. In night mode shows night lights.
 * Also adds touch refresh handler.
 */
class LightsLandscape(path: String) : LandscapePart(path) {
    private val touchListener = TapListener()
    /**
     * Any tap on the container refreshes the landscape's root part.
     */
    private val touchHandler = object : TapListener.Callback {
        override fun handle(e: InputEvent) {
            landscape.controller.refresh()
        }
    }

    init {
        this.parallaxDistance = 1500f
    }

    private fun update() {
        val isNight = context.skyLightModel.isDark()
        val lightsMc = container.getChildByName("lights_mc")
        setDistanceColorTransform(container.getChildByNameOrNull("body_mc"), 1500f)
        val snow = container.getChildByNameOrNull("snow_mc")
        snow?.let { setDistanceColorTransform(it, 1500f, "snow") }
        lightsMc.setVisible(isNight)
        // By day the lights clip is only hidden, so it keeps whatever colour transform the last
        // dark update gave it.
        if (!isNight) return

        setDistanceColorTransform(lightsMc, 200f, "light")
    }

    override fun doAttach() {
        update()
        // The container is made interactive before the tap listener is attached; doDetach disposes
        // that listener.
        container.setInteractive(true)
        touchListener.add(container, touchHandler)
    }

    override fun doDetach() {
        touchListener.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            update()
        }
    }
}
