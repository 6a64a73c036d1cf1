/*
 * Each update reads the forecast's long-term provider id, maps it to a short name, sets the
 * translated text and its visibility, then reapplies the inspector's text colour and alpha; scheme
 * changes reapply only the colour.
 */
package yo.lib.gl.ui.inspector.classic

import app.debug2.Localizer
import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherManager

/**
 * The provider of the location's forecast, as "Forecast: name"; hidden while the forecast has
 * none.
 */
class ForecastProviderLine : TabletInspectorLine() {
    /**
     * Built on first use of view or update, so inspector's small font style is read then.
     */
    private val txt by lazy {
        val tf = TextFieldFactory.createDefault(inspector.smallFontStyle)
        tf.alignment = 0
        tf
    }

    override fun doAttach() {
    }

    override fun doDetach() {
    }

    override val view: DisplayObject
        get() = txt

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val providerId = inspector.momentModel.location.weather.forecast.getLastResponseLongtermProviderId()
        val name = providerId?.let { WeatherManager.getShortProviderName(it) }
        // With no provider id or name, the old text is kept but hidden.
        if (name != null) {
            txt.text = Localizer.translate("Forecast") + ": " + name
        }
        txt.setVisible(name != null)
        updateColor()
    }

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)
    }
}
