/*
 * Draws the sky's vertical colour gradient as up to three stacked quads, one for each pair of
 * neighbouring colour points in the sky model. An optional quad continues the last colour below
 * them. Model changes arrive only while the box is on stage and, unless the overcast transition is
 * complete, mark the box invalid. doValidate then rebuilds the quads from the model's colour
 * points.
 */
package sky2

import app.core.CrashReporter
import model.SkyModel
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Quad

class SkyBands(private val skyModel: SkyModel) : ValidatedBox() {
    private val bands = ArrayList<Quad>()
    private val bandContainer = DisplayObjectContainer()
    private val horizonQuad = Quad()
    private val deltaListener = object : EventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                update()
            }
        }

    init {
        addChild(bandContainer)
        val w = width
        val h = height
        // Three bands cover at most four colour points, because doValidate uses one band per
        // neighbouring pair.
        val n = 3
        for (i in 0..<n) {
            val band = Quad()
            band.name = "quad_" + i
            band.width = w
            band.height = h
            bands.add(band)
            bandContainer.addChild(band)
        }
        horizonQuad.name = "horizonQuad"
        isInteractive = true
    }

    private fun update() {
        val transition = skyModel.momentModel.weather.sky.overcastTransitionPhase
        // At a transition phase of exactly 1 the bands are hidden and no validation is requested.
        var visible = transition != 1f && isContentVisible()
        bandContainer.isVisible = visible
        if (visible) invalidate()
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        update()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skyModel.onChange.add(deltaListener)
    }

    override fun doStageRemoved() {
        skyModel.onChange.remove(deltaListener)
        super.doStageRemoved()
    }

    override fun doValidate() {
        // The width is NaN until bounds are set, and validation waits until then.
        if (this.width.isNaN()) return
        val h = height
        val cpa = skyModel.colorPoints
        val n = cpa.size
        val b1 = cpa[0]
        var color1 = b1.color
        var topB = 0f
        // Each band blends from the previous point's colour on its top two vertices to the current
        // point's colour on its bottom two.
        for (i in 1..<n) {
            val b2 = cpa[i]
            val band = bands[i - 1]
            band.isVisible = true
            val color2 = b2.color
            band.setVertexColor(0, color1)
            band.setVertexColor(1, color1)
            band.setVertexColor(2, color2)
            band.setVertexColor(3, color2)
            band.setX(0f)
            band.setY(topB)
            band.width = width.roundToInt().toFloat()
            // color point positions run from 0 to 255 over the height
            var bottomB = floor(b2.position * h / 255).toInt()
            // With a height of 400 and points at 0, 128 and 255, the first band ends at floor(128
            // * 400 / 255) = 200 and the second at 400. Both heights are 200, and topB ends at
            // 400.
            band.height = (bottomB - topB).roundToInt().toFloat()
            topB += band.height
            color1 = b2.color
        }
        // Bands past the last pair are hidden; with three colour points that is the third band.
        for (i in n - 1..<bands.size) {
            val band = bands[i]
            band.isVisible = false
        }

        var extraHeight = Float.Companion.NaN

        // extend the last band color over the extra height below the bands
        if (!skyModel.fullHeight.isNaN()) {
            // The extra height is the model's full height minus its height, scaled and truncated:
            // a fullHeight of 500, height of 400 and scale of 1 give 100. A negative result is
            // reported, and the horizon quad is then left unset.
            val hh = ((skyModel.fullHeight - skyModel.height) * skyModel.scale).toInt().toFloat()
            if (hh < 0) {
                CrashReporter.report(IllegalStateException("extraHeight < 0"))
            } else {
                extraHeight = hh
                horizonQuad.setColor(color1)
                horizonQuad.setX(0f)
                horizonQuad.setY(topB)
                horizonQuad.width = width
                horizonQuad.height = hh
            }
        }

        // The last argument is whether an extra height was set in this pass, and it decides the
        // horizon quad's nesting in the band container.
        DisplayUtil.nestChild(bandContainer, horizonQuad, !extraHeight.isNaN())
    }
}
