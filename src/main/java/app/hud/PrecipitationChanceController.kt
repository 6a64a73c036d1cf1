package app.hud

import app.debug2.Localizer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import kotlin.math.roundToInt

/**
 * The HUD's chance of precipitation: a label with the probability of the precipitation that the
 * location's moment weather shows ("Chance of precipitation 40%"). It is visible only while that
 * weather has precipitation with a known probability; the screen lays it out (view, container).
 */
class PrecipitationChanceController(private val host: BaseHudView) {
    val view: Button2 = Button2()

    val container: Button2
        get() = view

    private val momentListener = EventListener<Event2> { update() }

    init {
        view.name = "yo-transparent-button"
        view.setAlphaStyle("alpha")
        view.setColorStyle("color")
        view.setInteractive(false)
        view.init()
        view.setHudReadConflict(host.hudReadConflict)
        view.setVisible(false)
        host.window.glModel.momentModel.onChange.addListener(momentListener)
        update()
    }

    /**
     * Shows the current probability, or hides the label when there is none; the screen lays out
     * again when the visibility changes.
     */
    fun update() {
        val precipitation = host.window.glModel.momentModel.weather.sky.precipitation
        val probability = precipitation.probability
        val visible = precipitation.have() && !probability.isNaN()
        if (visible) {
            view.setText(Localizer.translate("Chance of precipitation") + " " + (probability * 100).roundToInt() + "%")
        }
        if (view.isVisible == visible) return
        view.setVisible(visible)
        host.invalidate()
    }

    fun dispose() {
        host.window.glModel.momentModel.onChange.removeListener(momentListener)
        view.dispose()
    }
}
