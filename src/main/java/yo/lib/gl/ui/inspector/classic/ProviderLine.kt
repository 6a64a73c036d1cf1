/*
 * Shows the weather source as a tappable button with an antenna icon, and opens the weather's link
 * in an external viewer when tapped. update takes the title from the station name, then the short
 * provider name, then a translated "Unknown". It hides the button when data is missing or expired.
 * The action listener is added in doAttach and removed in doDetach.
 */
package yo.lib.gl.ui.inspector.classic

import android.content.Intent
import android.net.Uri
import app.core.AppHolder
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class ProviderLine : TabletInspectorLine() {

    private var antennaImage: Bitmap2? = null

    /**
     * Built at construction, so Stage.getCurrent() must already return a stage when this line is
     * created. Padding is one scale unit on each side.
     */
    private val button: Button2 = run {
        val scale = Stage.getCurrent().uiManager.scale

        val button = Button2()
        button.name = "yo-transparent-button"
        button.init()
        button.hitEnabled = true
        button.setAlignment(0)
        button.setAlphaStyle("alpha")
        button.setColorStyle("color")
        button.setPaddingTop(scale)
        button.setPaddingBottom(scale)
        button.setPaddingLeft(scale)
        button.setPaddingRight(scale)
        button.setMinHeight(0f)
        button.setMinWidth(0f)
        button.minTouchHeight = 50 * scale
        button
    }

    private val onAction = object : EventListener<Event2?> {
        override fun onEvent(e: Event2?) {
            // Taps are ignored while the inspector is not interactive or the weather has no link.
            if (!inspector.isInteractive()) return
            val link = inspector.momentModel.weather.link ?: return
            val url = link.url
            // The view intent is started from a background thread; a link without a url is only
            // logged.
            TimeUtils.getBackgroundThread().post {
                if (url == null) {
                    Logger.severe("url missing")
                    return@post
                }
                val webpage = Uri.parse(url)
                val i = Intent(Intent.ACTION_VIEW, webpage)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                AppHolder.instance.context.startActivity(i)
            }
        }
    }

    /**
     * Loads the atlas image once and reuses the same bitmap on later updates.
     */
    private fun requestAntennaImage(): Bitmap2 {
        if (antennaImage == null) {
            antennaImage = CoreStage.instance.uiAtlas.requireImage("antenna")
            antennaImage!!.setSourceMode(2)
        }
        return antennaImage!!
    }

    override fun doAttach() {
        button.onAction.add(onAction)
        button.fontStyle = inspector.smallFontStyle
    }

    override fun doDetach() {
        button.onAction.remove(onAction)
    }

    override val view: DisplayObject
        get() = button

    override fun update() {
        val momentModel = inspector.momentModel
        val weather = momentModel.weather
        val info = checkNotNull(momentModel.location.resolveCityInfo())
        val station: StationInfo? = info.stationInfo
        var have = weather.have
        if (have && weather.isExpired) {
            have = false
        }
        if (have) {
            val providerId = weather.providerId
            // With data present, the button stays visible but is disabled when the link or its url
            // is missing.
            button.setEnabled(weather.link?.url != null)
            var title: String? = null
            // The station name is used only when the weather is not substituted; otherwise the
            // provider's short name is tried.
            if (station != null && !weather.isSubstituted) {
                title = station.name
            } else if (providerId != null) {
                title = WeatherManager.getShortProviderName(providerId)
            }
            if (title == null) {
                title = Localizer.translate("Unknown")
            }
            button.ensureLabel().text = title
            button.setIcon(requestAntennaImage())

            button.validate()
        }
        button.setVisible(have)
    }
}
