/*
 * Positions, scales, tints and shades a moon graphic that is built on first use, each time the
 * component is validated. Full or sky delta events call invalidate, and doValidate then runs
 * update, which reads moon position, size, color, phase and angle from the sky model and the astro
 * state. An intensity taken from the sky brightness at the sun elevation decides whether the moon
 * shows and weights the light mixed into its body. The graphic is added as a child only when
 * content first becomes visible.
 */
package app.landscape.glow

import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Point2
import sky2.ClassicSky
import sky2.SkyComponent
import model.ViewUpdateEvent

class MoonBox : SkyComponent {
    private var intensity: Float = 0.0f
    /**
     * Built on first access, so the atlas is read only then; the cast to ClassicSky throws
     * ClassCastException if sky is another kind.
     */
    private val lazyMoon: Lazy<MoonGraphic> = lazy { 
        MoonGraphic((sky as ClassicSky).atlas)
     }
    val moonView: MoonGraphic
        get() = lazyMoon.value
    /**
     * Reused buffers handed to getLightAt and getMoonPosition, so update creates no new color or
     * point objects.
     */
    private val tempColor: ColorAlpha
    private val tempPoint: Point2

    constructor(sky: ClassicSky) : super(sky) {
        tempColor = ColorAlpha()
        tempPoint = Point2()
        this.name = "moonBox"
    }

    // The moon fades out as the sky behind it gets brighter
    private fun computeIntensity(): Float {
        val dirDay = skyModel.getSunElevation()
        val azi = skyModel.elevationToY(dirDay)
        val c = skyModel.getSkyColorAtY(azi)
        val brt = ColorUtil.brightness(c)
        // Brightness below 0.05 gives full intensity and brightness of 0.6 or more gives none.
        if (brt < 0.05f) {
            return 1.0f
        }
        // Between those bounds intensity falls linearly, e.g. brightness 0.325 gives 1 - 0.275 /
        // 0.55 = 0.5.
        return if (brt < 0.6f) 1 - (brt - 0.05f) / 0.55f else 0.0f
    }

    private fun update() {
        // A hidden moon only hides the view and returns, leaving intensity at its previous value.
        val visible = !skyModel.isMoonHidden()
        if (!visible) {
            this.moonView.setVisible(visible)
            return
        }
        this.intensity = computeIntensity()
        // Zero intensity means the sky fully washes the moon out, so the view is hidden and the
        // layout work is skipped.
        val visible2 = this.intensity > 0.0f
        this.moonView.setVisible(visible2)
        if (!visible2) {
            return
        }
        val point = this.tempPoint
        val skyModel = skyModel
        skyModel.getMoonPosition(point)
        this.moonView.setX(point.x)
        this.moonView.setY(point.y)
        // Example: a moon size of 32 gives scale 0.5. The view is rescaled only when the change
        // exceeds 0.005.
        val scale = (skyModel.getMoonSize() / 64.0f)
        if (kotlin.math.abs(moonView.getScaleX() - scale) > 0.005) {
            this.moonView.setScaleX(scale)
            this.moonView.setScaleY(scale)
        }
        this.moonView.setTint(skyModel.getMoonColor())
        this.moonView.updatePhase(getContext().getAstro().getSunMoonState().moonPhase.toFloat())
        val info = checkNotNull(skyModel.momentModel.location.getInfo())
        val earthPosition = info.earthPosition
        // The moon is seen upside down in the southern hemisphere
        val isSouth = earthPosition.latitude < 0
        val eul = (-getContext().getAstro().getSunMoonState().moonAngle - 90).toFloat()
        // The whole graphic turns by pi in the south, while the shadow rotation below is set on
        // its own layer.
        this.moonView.setRotation(if (isSouth) 3.141592653589793f else 0.0f)
        this.moonView.setShadowRotation((eul * Math.PI / 180.0).toFloat())
        val light = skyModel.getAtmosphere().getLightAt(this.moonView.getY(), this.tempColor)
        var alpha = light.alpha
        // lightColor stays 0 unless the atmosphere light at the moon's Y has a positive alpha.
        var lightColor = 0
        if (alpha > 0.0) {
            lightColor = ColorUtil.withAlpha(light.color, alpha)
        }
        val stage = checkNotNull(this.stage)
        // SunBox fills the same stage.v array, so it is filled and applied to the body in one
        // step.
        val transform = stage.v
        ColorTransforms.mixLight(transform, 0xffffff, lightColor, this.intensity)
        this.moonView.getBody().setColorTransform(transform)
    }

    override fun onDeltaEvent(e: DeltaEvent) {
        val delta = (e.delta as ViewUpdateEvent)
        // Deltas that are neither full nor sky related leave the moon untouched.
        if (!delta.all && delta.skyDelta == null) {
            return
        }
        this.invalidate()
    }

    override fun doContentVisible(value: Boolean) {
        // Hiding content does nothing; the view stays attached for the next time it shows.
        if (value == false) {
            return
        }
        // moonView is created and added on the first visible content.
        if (moonView.parent == null) {
            this.addChild(this.moonView)
        }
        this.invalidate()
    }

    override fun doValidate() {
        this.update()
    }
}
