/*
 * A lantern that sways in the wind and switches between a lit look and a dark look. Its display
 * object holds two named quads. On attach, a SwayingStick is built on that object, given a random
 * length and the parent's wind force, and the light is applied. The stick is only set in doAttach,
 * so wind and detach calls need a prior attach.
 */
package house

import app.core.Logger
import physics.SwayingStick
import app.observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.DistancePart

class Lantern (path:String): LandscapePart(path) {
    private val H = 400f
    private lateinit var stick: SwayingStick

    init {
        add(DistancePart("body_mc", H))
    }

    /**
     * Placeholder art while the house's art is not shipped: the lantern's lit and dark looks, one
     * plain shape each.
     */
    override fun doCreateDob(): DisplayObject {
        val lantern = DisplayObjectContainer()
        for ((name, color) in listOf("off_mc" to 0x5a3a1a, "on_mc" to 0xffd25a)) {
            val quad = Quad()
            quad.name = name
            quad.setSize(6f, 10f)
            quad.setColor(color)
            lantern.addChild(quad)
        }
        return lantern
    }

    override fun doAttach() {
        stick = SwayingStick(dob)
        // H/50 is 8 and the factor lies in [0.7, 1.0), so the length falls between 5.6 and 8.
        stick.setLength(H/50*(0.7+0.3*Math.random()).toFloat())
        stick.setDamping(0.98f)
        applyWindForce()
        updateLight()
    }

    override fun doDetach() {
        stick.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    fun onWindSpeedChange() {
        applyWindForce()
    }

    private fun applyWindForce() {
        // The parent must be a House; its wind force is applied with the sign flipped.
        val unitsPerSecond = -(parent as House).lanternWindForce
        stick.setForce(unitsPerSecond)
    }

    private fun updateLight() {
        // Without a display object there is nothing to switch, so it only logs.
        if (dob == null) {
            Logger.severe("Lantern.updateLight(), mc missing")
            return
        }
        val isNight = context.skyLightModel.isDark()
        val lightMc = container.getChildByName("on_mc")
        val darkMc = container.getChildByName("off_mc")
        if (isNight) {
            lightMc.setVisible(true)
            darkMc.setVisible(false)
            setDistanceColorTransform(lightMc, H, "light")
        } else {
            lightMc.setVisible(false)
            darkMc.setVisible(true)
            setDistanceColorTransform(darkMc, H)
        }
    }

    companion object {
    }
}
