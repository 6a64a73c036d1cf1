/*
 * Shows the moon phase as a localized percentage beside an arrow, which takes one direction while
 * the moon grows and another while it shrinks. Both sit in a lazily built row layout container,
 * and that container's color and alpha follow the inspector's text settings.
 */
package yo.lib.gl.ui.inspector.phone

import kotlin.math.PI
import kotlin.math.roundToInt
import app.layout2.RowLayout
import app.debug2.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import yo.lib.gl.ui.ArrowControl
import yo.lib.mp.gl.core.CoreStage

/**
 * Moon phase.
 */
class MoonPhasePart: PhoneInspectorPart() {
    private val container by lazy {
        val l = RowLayout()
        l.setCrossAlignment(2)
        val container = LayoutContainer(l)
        container.name = "moonPhase"
        container.addChild(txt)
        container.addChild(arrow)
        container
    }
    private val txt by lazy { inspector.createSimpleTextField("[moonPhase]") }
    private val arrow by lazy {
        val uiAtlas = CoreStage.instance.uiAtlas
        val rf = uiAtlas.requireImage("arrow1")
        rf.setSourceMode(2)
        val o = ArrowControl(rf)
        o
    }

    override val view: DisplayObject
        get() = container

    override fun doAttach() {
    }

    override fun doDetach() {
    }

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val title = Localizer.translate("Moon Phase")
        // For example, a moonPhase of 0.456 becomes 45.6 and rounds to 46, so the title is
        // followed by 46%.
        var line = "$title ${(inspector.momentModel.astro.sunMoonState.moonPhase * 100f).roundToInt()}%"
        txt.text = line
        // Both angles are in degrees, and the companion values are public vars that other code can
        // change.
        val angle = if (inspector.momentModel.day.isMoonGrowing()) ANGLE_GROWING else ANGLE_SHRINKING
        // Degrees to radians
        arrow.setDirection((angle * PI / 180f).toFloat())
        container.invalidate()
        updateColor()
    }

    private fun updateColor() {
        container.setColorLight(inspector.textColor)
        container.alpha = inspector.textAlpha
    }

    companion object {
        var ANGLE_GROWING = -155f
        var ANGLE_SHRINKING = -25f
    }
}
