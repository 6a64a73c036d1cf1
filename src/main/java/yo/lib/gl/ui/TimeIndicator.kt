/*
 * Holds a TimeLabel for a moment in a skinnable container, sizing it and choosing its skin.
 * updateSize derives the width from the stage UI scale, the current time format and the device
 * type. It runs when the container is added to the stage and, if the build flag is set, after
 * time-format change events. Changing the transparent flag or the transparent skin invalidates the
 * skin, and doPickSkin then chooses which skin to show.
 */
package yo.lib.gl.ui

import app.core.BuildConfig
import app.prompt.DisplayFlags
import kotlin.math.ceil
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.SkinnableContainer
import settings.AppSettings
import app.time.CurrentTimeFormat

class TimeIndicator(moment: Moment) : SkinnableContainer(TimeLabel(moment)) {
    private var isTransparent = false

    private var transparentSkin: DisplayObjectContainer? = null

    private val onTimeFormatChange = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Resizing is posted to the thread instead of running inside the event dispatch.
            threadController.post {
                updateSize()
            }
        }
    }

    init {
        name = "timeIndicator"
    }

    /**
     * Needs the stage for its UI scale. For example, scale 2 with 12-hour time on a non-phone
     * gives 200, plus 40 is 240, times 1.5 is 360.
     */
    internal fun updateSize() {
        val scale = requireStage().uiManager.scale
        var width = 100 * scale
        if (!CurrentTimeFormat.getCurrentFormat().is24Hour()) {
            width += 20 * scale
        }

        if (!AppSettings.DeviceType.isPhone()) {
            val adjusted = if (DisplayFlags.scaleFlag) 1.5f else 1.5f
            width *= adjusted
        }
        // Rounds up to a whole number, so 100.5 becomes 101.
        width = ceil(width.toDouble()).toFloat()
        setSize(width, Float.NaN)
    }

    override fun doPickSkin(): DisplayObject? {
        val defaultSkin = defaultSkin
        // When transparent with no transparent skin set, this returns null, not the default skin.
        return if (isTransparent) transparentSkin else defaultSkin
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Adding here and removing in doStageRemoved under the same flag keeps the listener
        // registered only while on stage.
        if (BuildConfig.timeFormatEventsEnabled) {
            CurrentTimeFormat.changedEvent.add(onTimeFormatChange)
        }
        updateSize()
    }

    override fun doStageRemoved() {
        if (BuildConfig.timeFormatEventsEnabled) {
            CurrentTimeFormat.changedEvent.remove(onTimeFormatChange)
        }
        super.doStageRemoved()
    }

    fun getTimeLabel(): TimeLabel = content as TimeLabel

    fun getTransparentSkin(): DisplayObjectContainer? = transparentSkin

    fun isTransparent(): Boolean = isTransparent

    fun setTransparent(value: Boolean) {
        // Unchanged values return early and skip invalidateSkin.
        if (isTransparent == value) return
        isTransparent = value
        invalidateSkin()
    }

    fun setTransparentSkin(value: DisplayObjectContainer?) {
        if (transparentSkin == value) return
        transparentSkin = value
        invalidateSkin()
    }
}
