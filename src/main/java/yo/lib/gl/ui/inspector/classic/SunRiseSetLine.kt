/*
 * Shows the day's sunrise and sunset times side by side, each as an icon label inside one row
 * container. doAttach builds the container and both labels only once, so re-attaching reuses them.
 * update needs doAttach to have run first because it writes into the lateinit labels. update reads
 * both times from the moment model, converts them to the moment's time zone, formats them,
 * relayouts the row and reapplies the inspector's text color and alpha, which onSchemeChange also
 * does on its own.
 */
package yo.lib.gl.ui.inspector.classic

import app.core.TimeUtils
import app.debug2.Localizer
import app.landscape.core.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.Label
import rs.lib.mp.ui.LayoutContainer
import app.time.CurrentTimeFormat
import app.layout2.RowLayout
import yo.lib.mp.gl.core.CoreStage

class SunRiseSetLine : TabletInspectorLine() {
    private var isCreated = false
    private lateinit var container: LayoutContainer
    private lateinit var sunriseLabel: Label
    private lateinit var sunsetLabel: Label
    override fun doAttach() {
        // A second attach reuses the labels built the first time, while the base attach still adds
        // the view to the new parent.
        if (isCreated) return
        isCreated = true
        val uiManager = Stage.getCurrent().uiManager
        val scale = uiManager.scale
        val layout = RowLayout()
        layout.setSpacing(10 * scale)
        container = LayoutContainer(layout)
        var textFormat = TextFieldFactory.createDefault(inspector.fontStyle)
        textFormat.alignment = 0
        // Each caption gets a fixed width that scales with the UI, for example 150 at scale 2, so
        // the row's spacing does not follow the caption text length.
        textFormat.width = 75 * scale
        var atlas = CoreStage.getInstance().uiAtlas
        var texture = atlas.requireImage("sunrise")
        sunriseLabel = Label(texture, textFormat)
        container.addChild(sunriseLabel)
        sunriseLabel.setGap(4 * scale)
        (sunriseLabel.getLayout() as RowLayout).setCrossAlignment(2)
        textFormat = TextFieldFactory.createDefault(inspector.fontStyle)
        textFormat.alignment = 0
        textFormat.width = 75 * scale
        atlas = CoreStage.getInstance().uiAtlas
        texture = atlas.requireImage("sunset")
        sunsetLabel = Label(texture, textFormat)
        container.addChild(sunsetLabel)
        sunsetLabel.setGap(4 * scale)
        (sunsetLabel.getLayout() as RowLayout).setCrossAlignment(2)
    }

    override fun doDetach() {}
    override val view: DisplayObject
        get() = container

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        // A stored value of 0 is treated as no sunrise and shown as the lowercase translation of
        // "Absent" instead of a time; sunset below follows the same rule.
        val sunrise: Long = inspector.momentModel.day.sunRiseSetTime.sunrise
        var sunriseString: String
        sunriseString = if (sunrise != 0L) {
            // The stored time is GMT, so gmtToLocal shifts it into the moment's time zone before
            // it is formatted.
            CurrentTimeFormat.getCurrentFormat().formatTime(TimeUtils.gmtToLocal(sunrise, inspector.momentModel.moment.getTimeZone()), false, true)
        } else {
            Localizer.translate("Absent").lowercase()
        }
        sunriseLabel.setCaption(sunriseString)
        val sunset: Long = inspector.momentModel.day.sunRiseSetTime.sunset
        val sunsetString: String
        sunsetString = if (sunset != 0L) {
            CurrentTimeFormat.getCurrentFormat().formatTime(TimeUtils.gmtToLocal(sunset, inspector.momentModel.moment.getTimeZone()), false, true)
        } else {
            Localizer.translate("Absent").lowercase()
        }
        sunsetLabel.setCaption(sunsetString)
        // Captions can change length between updates, so the row is invalidated to lay out again.
        container.invalidate()
        updateColor()
    }

    /**
     * Applies the inspector's current text color and alpha to both labels; it runs at the end of
     * every update and on each scheme change.
     */
    private fun updateColor() {
        val color: Int = inspector.textColor
        val alpha: Float = inspector.textAlpha
        sunriseLabel.setColorLight(color)
        sunriseLabel.alpha = alpha
        sunsetLabel.setColorLight(color)
        sunsetLabel.alpha = alpha
    }
}
