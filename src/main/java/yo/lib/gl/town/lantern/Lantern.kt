/*
 * Builds one lantern from a named display container holding a body and two lamp containers, and
 * keeps it recolored and swaying. On attach it wraps each lamp in a LanternLamp, reads the wind
 * force from its Lanterns parent and recolors everything. Later light, weather or full context
 * changes recolor again, while wind changes only reset the stick forces.
 */
package yo.lib.gl.town.lantern

import app.observable.LandscapeContextDelta
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.landscape.pelsaLix.Egg

class Lantern(distance: Float, path: String) : LandscapePart(path) {
    private lateinit var body: Bitmap2
    private lateinit var leftLamp: LanternLamp
    private lateinit var rightLamp: LanternLamp
    private val colorTransform = ColorTransforms.create()
    private val airColorTransform = ColorTransforms.create()
    /**
     * Handed only to the right lamp, and only during attach, so it must be set before the lantern
     * is attached.
     */
    @JvmField
    var egg: Egg? = null

    init {
        setDistance(distance)
    }

    private fun update() {
        val mainDob = container.getChildByNameOrNull("body")!!
        context.fillColorArray(colorTransform, 225f)
        context.fillColorArray(airColorTransform, 225f, "light")
        mainDob.setColorTransform(colorTransform)
        leftLamp.update(colorTransform, airColorTransform)
        rightLamp.update(colorTransform, airColorTransform)
    }

    private fun updateSticksForce() {
        // The parent's force is negated before reaching both sticks, and the cast requires the
        // parent to be a Lanterns.
        val windForce = -(parent as Lanterns).lanternWindForce
        leftLamp.stick.setForce(windForce)
        rightLamp.stick.setForce(windForce)
    }

    override fun doAttach() {
        val container = this.container
        container.setInteractive(false)
        // Ground light spots sit 30 vector units to either side, for example -30 and +30 at scale
        // 1.
        val dx = 30 * vectorScale
        leftLamp = LanternLamp(this, container.getChildByName("leftLamp") as DisplayObjectContainer, -dx)
        rightLamp = LanternLamp(this, container.getChildByName("rightLamp") as DisplayObjectContainer, dx)
        body = container.getChildByName("body") as Bitmap2
        body.setInteractive(false)
        rightLamp.egg = egg
        // Runs only after both lamps exist, because the lateinit lamps are read here and in
        // update.
        updateSticksForce()
        update()
    }

    override fun doDetach() {
        leftLamp.dispose()
        rightLamp.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light || delta.weather) {
            update()
        }
    }

    val host: Lanterns
        get() = parent as Lanterns

    fun onWindSpeedChange() {
        updateSticksForce()
    }
}
