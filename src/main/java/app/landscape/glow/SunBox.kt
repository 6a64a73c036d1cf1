/*
 * Places and lights a sun graphic built on first use, with the same invalidate-then-validate flow
 * as MoonBox, but also reacting to sunChanged deltas. update hides the graphic when the sky model
 * says the sun is not visible. Otherwise it sets position and overall scale, scales the crown from
 * a size table keyed by sun elevation, and then colors both layers. The layer alphas follow the
 * model's sun alpha, and the back layer never drops below 0.1.
 */
package app.landscape.glow

import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Point2
import sky2.ClassicSky
import sky2.SkyComponent
import sky2.SkyDisplayBase
import model.SizeTable
import model.SkyModel
import model.ViewUpdateEvent

class SunBox : SkyComponent {
    /**
     * Evaluating this also sets the component name, so the name is "SunBox" only after sunView is
     * first read.
     */
    private val lazySun: Lazy<SunGraphic> = lazy {
        this.name = "SunBox"
        SunGraphic((sky as ClassicSky).atlas)
     }
    val sunView: SunGraphic get() = lazySun.value
    private val tempColor: ColorAlpha
    private val tempPoint: Point2
    private val sizeTable: SizeTable

    constructor(sky: SkyDisplayBase) : super(sky) {
        tempColor = ColorAlpha()
        tempPoint = Point2()
        sizeTable = SizeTable()
    }

    private fun updateSize() {
        val sunState = getContext().getAstro().sunMoonState
        val sunPosition = sunState.sunPosition
        val crown = sunView.crownLayer
        // Example: a table value of 1.0 gives a crown scale of 1.2, applied on top of the whole
        // graphic's scale.
        val scale = sizeTable.get(sunPosition.elevation.toFloat()) * 0.6f * 2
        crown.setScaleX(scale)
        crown.setScaleY(scale)
    }

    private fun update() {
        val skyModel = skyModel
        val visible = skyModel.isSunVisible
        sunView.setVisible(visible)
        if (!visible) {
            return
        }
        val position = skyModel.getSunPosition(this.tempPoint)
        sunView.setX(position.x)
        sunView.setY(position.y)
        // Example: a sun size of 33 gives scale 0.5. The view is rescaled only when the change
        // exceeds 0.01.
        val scale = (skyModel.getSunSize() / 66.0f)
        if (kotlin.math.abs(sunView.getScaleX() - scale) > 0.01) {
            sunView.setScaleX(scale)
            sunView.setScaleY(scale)
        }
        updateSize()
        updateLight()
    }

    private fun updateLight() {
        val light = skyModel.getSunColor()
        val p = skyModel.getSunPosition(tempPoint)
        val atmosphereLight = skyModel.getAtmosphere().getLightAt(p.y, this.tempColor)
        var alpha = atmosphereLight.alpha
        var lightColor = 0
        // Zero atmosphere alpha leaves lightColor at 0; any other value is reshaped by
        // SkyModel.sunLightAlpha before it is applied.
        if (alpha != 0.0f) {
            val sunAlpha = SkyModel.sunLightAlpha(alpha)
            lightColor = ColorUtil.withAlpha(atmosphereLight.color, sunAlpha)
        }
        val stage = checkNotNull(this.stage)
        val transform = stage.v
        ColorTransforms.applyLight(transform, light, lightColor)
        sunView.backLayer.setColorTransform(transform)
        sunView.crownLayer.setColorTransform(transform)
        // Example: sun alpha 0 gives a back alpha of 0.1 and a hidden crown; sun alpha 1 gives a
        // back alpha of 0.9.
        sunView.backLayer.setAlpha(0.1f + 0.8f * skyModel.getSunAlpha())
        sunView.crownLayer.setAlpha(skyModel.getSunAlpha())
    }

    override fun onDeltaEvent(e: DeltaEvent) {
        val delta = (e.delta as ViewUpdateEvent)
        // Besides full and sky deltas, a sun change alone is enough to relayout.
        if (!delta.all && delta.skyDelta == null && !delta.sunChanged) {
            return
        }
        this.invalidate()
    }

    override fun doContentVisible(value: Boolean) {
        if (value == false) {
            return
        }
        if (sunView.parent == null) {
            this.addChild(sunView)
        }
        this.invalidate()
    }

    override fun doValidate() {
        this.update()
    }
}
