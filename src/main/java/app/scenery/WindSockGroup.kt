/*
 * Drives an animated wind sock: doAttach builds the sock animation, wraps it in a WindSock and
 * applies wind speed and lighting. A landscape context change refreshes both wind speed and
 * colors, or only the colors when just the light changed. If the sock asset is absent, windSock
 * stays uninitialized, and the detach, context-change and play hooks return early.
 */
package app.scenery

import app.observable.LandscapeContextDelta
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SubTextureAnimation
import yo.lib.gl.effects.windSock.WindSock
import yo.lib.mp.gl.landscape.core.LandscapePart

class WindSockGroup : LandscapePart("windSock_mc") {
    private lateinit var windSock: WindSock

    private fun update() {
        val v = context.getWindSpeed()
        windSock.setWindSpeed(v)
        updateLight()
    }

    private fun updateLight() {
        val o = container
        val sock = o.getChildByNameOrNull("sock_mc")
        val pole = o.getChildByNameOrNull("pole_mc")
        val poleLight = o.getChildByName("poleLight_mc")
        val grass = o.getChildByNameOrNull("grass_mc")
        val isNight = context.skyLightModel.isDark()
        poleLight.setVisible(isNight)
        // Grass always gets v, while sock and pole get the combined night array b2 when dark and v
        // otherwise; the pole light is colored only at night.
        val v =stage.v
        /* set open glColor array for non night phase, applied to the grass */
        context.fillColorArray(v, 100f)
        var b2: FloatArray? = null
        if (isNight) {
            val n1 = stage.v1
            /* set open glColor array for night phase */
            ColorTransforms.setTint(n1, 0xeeffbb)
            val n2 = stage.v2
            // set open glColor array for distance
            context.fillColorArray(n2, 100f, "light")
            // combine two previous arrays for night phase
            b2 = ColorTransforms.concat(n1, n2)
            // apply to the light
            DisplayUtil.applyColorTransform(poleLight, b2)
        }
        val bp = b2 ?: v
        DisplayUtil.applyColorTransform(sock, bp)
        DisplayUtil.applyColorTransform(pole, bp)
        if (grass != null) DisplayUtil.applyColorTransform(grass, v)
    }

    override fun doAttach() {
        val scale = vectorScale
        val sock = buildDobForKeyOrNull("Sock") as SubTextureAnimation?
        if (sock == null) {
            return
        }
        // The ±22 terms cancel, so pivotX and x are 0. For example, with scale 2, pivotY is 12 and
        // y is −224.
        sock.pivotX = -22f * scale + 22f * scale
        sock.pivotY = -0f * scale + 6f * scale
        sock.x = -22f * scale + 22f * scale
        sock.y = -112f * scale
        val o = container
        windSock = WindSock(o, sock)
        windSock.setPlay(isPlay)
        update()
    }

    override fun doDetach() {
        if (!::windSock.isInitialized) return
        windSock.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (!::windSock.isInitialized) return
        // A weather change also updates the wind speed, while a light-only change recolors without
        // touching the animation.
        if (delta.all || delta.weather) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        if (!::windSock.isInitialized) return
        windSock.setPlay(play)
    }

    companion object
}
