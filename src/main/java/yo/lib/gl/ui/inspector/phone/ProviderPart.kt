/*
 * Shows the weather source as a transparent button with an antenna icon. doAttach sets the small
 * font and subscribes the action listener, and doDetach removes that same listener. update enables
 * the button only when the weather link has a URL. It labels the button with the station name
 * unless the weather is substituted, otherwise the short provider name, and otherwise "Unknown". A
 * tap opens the link's URL on a background thread, but only while the inspector is interactive.
 */
package yo.lib.gl.ui.inspector.phone

import app.compat.DeviceUtils
import app.core.TimeUtils
import app.debug2.Localizer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherManager

class ProviderPart : PhoneInspectorPart() {
    private val button by lazy {
        val stage = inspector.requireStage() as CoreStage
        val uiManager = stage.uiManager
        val density = uiManager.getDensity()

        val result = Button2()
        result.name = "yo-transparent-button"
        result.init()
        result.hitEnabled = true
        result.setAlignment(0)
        result.setAlphaStyle("alpha")
        result.setColorStyle("color")
        result.setPaddingTop((1 * density))
        result.setPaddingBottom((1 * density))
        result.setPaddingLeft((1 * density))
        result.setPaddingRight((1 * density))
        result.setMinHeight(0f)
        result.setMinWidth(0f)
        // The touch height stays at 50 density units even though the minimum visual size is zero.
        result.minTouchHeight = (50 * density)
        result
    }

    private var antennaImage: Bitmap2? = null

    /**
     * The image is fetched from the atlas on the first call and the same instance is reused on
     * later updates.
     */
    private fun requestAntennaImage(): Bitmap2 {
        if (antennaImage == null) {
            val stage = inspector.requireStage() as CoreStage
            val image = stage.uiAtlas.requireImage("antenna")
            image.setSourceMode(2)
            antennaImage = image
        }
        return antennaImage!!
    }

    override fun doAttach() {
        button.fontStyle = inspector.smallFontStyle
        button.onAction.add(onAction)
    }

    /**
     * A single listener instance is kept, so doDetach can remove exactly the one that doAttach
     * added.
     */
    private val onAction = object : EventListener<Event2?> {
        override fun onEvent(value: Event2?) {
            if (!inspector.isInteractive) {
                return
            }
            val weather = inspector.momentModel.weather
            // A tap with no link is ignored.
            val link = weather.link ?: return

            // The URL is read on the event's thread, and only the opening is posted to the
            // background thread.
            val url = link.getUrl()
            TimeUtils.getBackgroundThread().post {
                DeviceUtils.openUrl(url)
            }
        }
    }

    override fun doDetach() {
        button.onAction.remove(onAction)
    }

    override val view: DisplayObject
        get() = button

    override fun update() {
        val model: MomentModel = inspector.momentModel
        val weather = model.weather
        val location = model.location
        // The !! makes update require that the location resolves its city info; otherwise it
        // throws.
        val cityInfo = location.resolveCityInfo()!!
        val stationInfo = cityInfo.stationInfo

        val providerId = weather.providerId
        val link = weather.link
        val isEnabled = link?.getUrl() != null
        button.setEnabled(isEnabled)
        var name: String? = null
        // A station name is shown only for weather that is not substituted; a missing station or
        // provider falls through to "Unknown".
        if (stationInfo != null && !weather.isSubstituted) name = stationInfo.name
        else if (providerId != null) name = WeatherManager.getShortProviderName(providerId)
        if (name == null) name = Localizer.translate("Unknown")
        button.ensureLabel().setText(name)
        button.setIcon(requestAntennaImage())
        button.validate()
    }
}
