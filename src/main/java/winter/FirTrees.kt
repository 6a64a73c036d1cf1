/*
 * Animates three placeholder fir trees. doCreateDob builds them as named containers whose shapes
 * grow with their index. On attach, each named container is wrapped in a Fir. The Fir gets light
 * colors from the landscape context and wind speed from the WinterLandscape's wind model. A
 * listener on that model pushes later speed changes, and context changes that touch weather or
 * light refresh the colors. Play state and detach are passed on to every Fir.
 */
package winter

import app.observable.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import yo.lib.gl.effects.fir.Fir
import yo.lib.mp.gl.landscape.core.LandscapePart

class FirTrees : LandscapePart("firs") {
    private lateinit var firs: ArrayList<Fir>
    /**
     * Scratch buffers of eight floats, refilled from the context on each updateLight call and
     * passed to every fir.
     */
    private var baseColors = FloatArray(8)
    private var lightColors = FloatArray(8)
    private var snowColors = FloatArray(8)

    private val windListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateWindSpeed()
        }
    }

    private fun updateLight() {
        val context = context
        context.fillColorArray(baseColors, 50f)
        context.fillColorArray(lightColors, 50f, "light")
        context.fillColorArray(snowColors, 50f, "snow")
        val isNight = context.skyLightModel.isDark()
        for (i in firs.indices) {
            firs[i].updateLight(baseColors, snowColors, lightColors, isNight)
        }
    }

    private fun updateWindSpeed() {
        // Casts the landscape, so this part only works inside a WinterLandscape; all firs get the
        // same speed.
        val windModel = (landscape as WinterLandscape).windModel
        for (i in firs.indices) {
            firs[i].windSpeedMs = windModel.getSpeed()
        }
    }

    /**
     * The firs' art is missing: a placeholder container with one dark green shape per tree name.
     */
    override fun doCreateDob(): DisplayObject {
        val result = DisplayObjectContainer()
        for (i in treeNames.indices) {
            val tree = DisplayObjectContainer()
            tree.name = treeNames[i]
            val shape = Quad()
            // For treeBig, i is 2, so its shape is 60 by 120 and it sits at x 220, all times
            // vectorScale; y is 900 for every tree.
            shape.setSize(20f * (i + 1) * vectorScale, 40f * (i + 1) * vectorScale)
            shape.setColor(0x1f5f2f)
            tree.addChild(shape)
            tree.x = (100f + 60f * i) * vectorScale
            tree.y = 900f * vectorScale
            result.addChild(tree)
        }
        return result
    }

    override fun doAttach() {
        // firs is filled before updateLight and updateWindSpeed run, because both iterate it.
        firs = ArrayList()
        val isWinter = context.getDay().getSeasonId() == "winter"
        for (name in treeNames) {
            // The cast fails if no child has this name or the child is not a container, so
            // treeNames must match what doCreateDob built.
            val dob = container.getChildByName(name) as DisplayObjectContainer
            val fir = Fir(dob, context.ticker, isWinter, context.seasonalVisibility)
            firs.add(fir)
            fir.isPlay = isPlay
        }
        updateLight()
        (landscape as WinterLandscape).windModel.onChange.add(windListener)
        updateWindSpeed()
    }

    override fun doDetach() {
        (landscape as WinterLandscape).windModel.onChange.remove(windListener)
        for (i in firs.indices) {
            firs[i].dispose()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather || delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        for (i in firs.indices) {
            firs[i].isPlay = play
        }
    }

    companion object {
        private val treeNames = arrayOf("treeSmall", "treeMedium", "treeBig")
    }
}
