/*
 * Shows the moon phase as a translated label with a whole percentage, followed by an arrow whose
 * direction tells whether the moon is growing. The row container, text and arrow are built only on
 * the first doAttach, guarded by isCreated, so view and update must not run before that call.
 */
package yo.lib.gl.ui.inspector.classic

import app.debug2.Localizer
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.layout2.RowLayout
import kotlin.math.roundToInt
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import yo.lib.gl.ui.ArrowControl
import yo.lib.mp.gl.core.CoreStage

class MoonPhaseLine : TabletInspectorLine() {
    var isCreated = false
    private lateinit var container: LayoutContainer
    private lateinit var txt: TextField
    private lateinit var arrow: ArrowControl

    override fun doAttach() {
        if (isCreated) return
        isCreated = true

        val layout = RowLayout()
        layout.setCrossAlignment(2)

        container = LayoutContainer(layout)
        container.name = "moonPhase"

        txt = TextFieldFactory.createDefault(inspector.fontStyle)
        txt.alignment = 0
        container.addChild(txt)

        val img = CoreStage.instance.uiAtlas.requireImage("arrow1")
        img.setSourceMode(2)
        arrow = ArrowControl(img)
        container.addChild(arrow)
    }

    override fun doDetach() {
    }

    override val view: DisplayObject
        get() = container

    override fun update() {
        val momentModel = inspector.momentModel
        val text = Localizer.translate("Moon Phase")
        // The phase is scaled by 100 and rounded, so 0.456 becomes "46%".
        val percent = (momentModel.astro.sunMoonState.moonPhase * 100).roundToInt().toString() + "%"
        txt.text = "$text $percent"
        // The degree constants are converted to radians; growing gives -155 * PI / 180, about
        // -2.705.
        arrow.setDirection(((if (momentModel.day.isMoonGrowing()) ANGLE_GROWING else ANGLE_SHRINKING) * Math.PI/180).toFloat())
        container.invalidate()
        updateColor()
    }

    override fun onSchemeChange() {
        updateColor()
    }

    private fun updateColor() {
        container.setColorLight(inspector.textColor)
        container.setAlpha(inspector.textAlpha)
    }

    companion object {

        /**
         * These are mutable, so a changed value takes effect on the next update.
         */
        var ANGLE_GROWING = -155f
        var ANGLE_SHRINKING = -25f

    }
}
