/*
 * Draws hour labels along a time bar, plus a small mark at the real current time when the bar's
 * moment is not live. Location changes, date changes, time format changes and a one-minute idle
 * timer only flag state as invalid. doLayout then rebuilds the labels when everything or the size
 * is invalid, and moves the live mark when it is flagged. Labels are pooled text fields named by
 * index; each pass resets the counters, requests labels in order and hides the leftovers.
 * fontStyle must be set before the first layout, and the optional stripe from setStripe sits
 * behind everything and is tinted on focus.
 */
package yo.lib.gl.ui.timeBar

import app.core.BuildConfig
import app.core.Logger
import settings.AppSettings.DeviceType
import app.debug2.Localizer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.SizedDisplayObject
import app.landscape.core.FontStyle
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.time.CurrentTimeFormat
import time.DateChangeMonitor
import app.time.IdleTimer
import app.core.TimeUtils
import yo.lib.mp.model.location.LocationDelta
import kotlin.math.abs

class TimeLayer(private val timeBar: TimeBar) : UiControl() {
    lateinit var fontStyle: FontStyle
    private var isLiveMarkInvalid = false
    private var stripe: SizedDisplayObject? = null
    private var tickCount = 0
    private var txtCount = 0
    /**
     * Holds 1 for left-to-right and -1 for right-to-left, refreshed in each doLayout. Centered
     * items shift by directionSign times half their width before timeBar.rtl mirrors them.
     */
    private var directionSign = 1
    private val onLocationChange = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // The cast requires this event to carry a DeltaEvent with a LocationDelta; only a
            // change with delta.all set triggers a rebuild.
            val delta = (value as DeltaEvent).delta as LocationDelta
            if (delta.all) {
                invalidateAll()
            }
        }
    }
    private val onTimeFormatChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The rebuild is posted through threadController instead of running inside the event
            // callback.
            threadController.post {
                invalidateAll()
            }
        }
    }
    private val onMinuteTick = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidateLiveMark()
        }
    }
    private val onDateChange = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            invalidateAll()
        }
    }
    private val liveMark: Quad
    val txtContainer: DisplayObjectContainer
    private val tickContainer: DisplayObjectContainer
    private val dateChangeMonitor: DateChangeMonitor
    private var minuteTimer: IdleTimer

    init {
        name = "timeLayer"
        liveMark = Quad()
        addChild(liveMark)
        txtContainer = DisplayObjectContainer()
        addChild(txtContainer)
        tickContainer = DisplayObjectContainer()
        addChild(tickContainer)
        // Each listener added here is removed in doDispose, so the two lists must change together.
        timeBar.location.onChange.add(onLocationChange)
        dateChangeMonitor = DateChangeMonitor(timeBar.moment)
        dateChangeMonitor.onChange.add(onDateChange)
        if (BuildConfig.supportsTimeFormatChange) {
            CurrentTimeFormat.changedEvent.add(onTimeFormatChange)
        }
        // 60,000 ms is one minute, and each tick only flags the live mark.
        minuteTimer = IdleTimer(60_000)
        minuteTimer.tickEvent.add(onMinuteTick)
        // The timer runs only while the moment is live; here it is checked only once, at
        // construction.
        validateMinuteTimer()
        invalidateLiveMark()

    }

    /**
     * Items at or past the counts were not requested in this pass. They are hidden rather than
     * removed so a later pass can reuse them. For example, 9 labels last time and 6 now hides
     * txt_6 to txt_8; child index matches the name because requestTxt appends in order.
     */
    private fun hideExtraMarks() {
        var i = txtCount
        var n = txtContainer.children.size
        while (i < n) {
            var mark = txtContainer.getChildAt(i)
            if (mark.isVisible()) {
                mark.setVisible(false)
            }
            i++
        }
        i = tickCount
        n = tickContainer.children.size
        while (i < n) {
            var mark = tickContainer.getChildAt(i)
            if (mark.isVisible()) {
                mark.setVisible(false)
            }
            i++
        }
    }

    private fun layoutDayMarks() {
        val timeFormat = CurrentTimeFormat.getCurrentFormat()
        val b = timeBar.moment.getLocalDay()
        for (i in 0 until 5) {
            // The integer part gives i*6 hours before the Long multiply; i=2 gives 43,200,000 ms,
            // which is 12:00.
            var time = b + i * 24 / 4 * 3600000L
            var txt: String = timeFormat.formatHoursMinutes(time)
            if (i == 4) {
                // make sure 00:00 shows 24:00 instead of next day with time 00:00
                time -= 1000
                if (timeFormat.is24Hour()) {
                    txt = "24:00"
                }
            }

            val x = timeBar.getXForTime(time)
            val mark = requestTxt()
            mark.setText(txt)
            mark.setX(timeBar.rtl((x - directionSign * mark.width / 2).toFloat()))
            mark.setY(0f)
        }
    }

    private fun layoutMarks() {
        val isToday = timeBar.moment.isToday()
        // Resetting both counters makes requestTxt hand out txt_0 onward again.
        txtCount = 0
        tickCount = 0
        if (isToday) {
            layoutTodayMarks()
            if (timeBar.isTomorrowVisible()) {
                layoutTomorrowMarks()
            }
        } else {
            layoutDayMarks()
        }
        hideExtraMarks()
    }

    /**
     * Hour marks for today moment.
     */
    private fun layoutTodayMarks() {
        // Labels are placed right to left from the day end. rightBound is the left edge of the
        // last accepted slot, so an earlier hour is kept only if it clears that edge by minGap.
        val uiManager = requireStage().uiManager
        val scale: Float = uiManager.scale
        val timeFormat = CurrentTimeFormat.getCurrentFormat()
        val timeZone = timeBar.moment.getTimeZone()
        val t = TimeUtils.localNow(timeZone)
        val dayStart = TimeUtils.startOfDay(t)
        // The stripe extends 40*scale past the side margins on each side.
        val dayOverhang = 40 * scale
        val stripe = stripe
        if (stripe != null) {
            stripe.setX(timeBar.sideMargin - dayOverhang)
            stripe.setY(0f)
            stripe.setSize(width - timeBar.sideMargin * 2 + dayOverhang * 2, height - 0.5f * scale)
        }

        var minGap = MIN_TIME_GAP * scale
        val maxWidth = MAX_TIME_WIDTH * scale
        // Non-tablets use a gap of 100*scale instead of 12*scale, which gives fewer labels.
        if (!DeviceType.isTablet()) {
            minGap = scale * 100
        }
        val halfMinGap = minGap / 2
        val xNow: Float = timeBar.getXForTime(t)

        val mark = requestTxt()
        val dayEnd = dayStart + 86400000L
        val xDayEnd = timeBar.getXForTime(dayEnd - 1000)
        // The day-end label appears only when it lies more than maxWidth (30*scale) from the
        // current time.
        val isDayEndVisible = abs(xNow - xDayEnd) > maxWidth
        mark.setVisible(isDayEndVisible)
        if (isDayEndVisible) {
            mark.setText(if (timeFormat.is24Hour()) "24:00" else "12 am")
            mark.setX(timeBar.rtl(xDayEnd - directionSign * maxWidth / 2f))
        }
        // The bound starts at the day-end slot even when that label is hidden, so no hour crowds
        // that spot.
        var rightBound = xDayEnd - maxWidth / 2
        val minLabelGap = 18 * scale
        for (i in 1..24) {
            // i=1 gives 23:00 and i=24 gives 00:00 of the same day.
            var b = dayStart + (24 - i) * 3600000L
            var x: Float = timeBar.getXForTime(b)
            // Stops once a label would come within halfMinGap of the left edge.
            if (x - maxWidth / 2 < halfMinGap) break
            // A skipped hour leaves rightBound unchanged, so the next earlier hour is tested
            // against the same edge.
            if (x + maxWidth / 2 + minGap < rightBound) {
                val nextRightBound = x - maxWidth / 2
                val tm = requestTxt()
                var txt: String = timeFormat.formatHoursMinutes(b)
                if (b == dayEnd && timeFormat.is24Hour()) {
                    txt = "24:00"
                }
                tm.setText(txt)
                // A label is hidden when half its width plus half of 18*scale would overlap the
                // current-time position.
                var visible = abs(xNow - x) > tm.width / 2 + minLabelGap / 2
                if (!visible) {
                    // too close to the current time, try the next hour instead
                    b += 3600000L
                    tm.setText(timeFormat.formatHoursMinutes(b))
                    x = timeBar.getXForTime(b)
                    visible = abs(xNow - x) > tm.width / 2 + minLabelGap / 2 && maxWidth / 2 + x < rightBound
                }
                tm.setVisible(visible)
                if (visible) {
                    tm.setX(timeBar.rtl(x - directionSign * tm.width / 2))
                    tm.setY(0f)
                }
                rightBound = nextRightBound
            }
        }
    }

    /**
     * Hour marks for tomorrow, following the "Tomorrow" label.
     */
    private fun layoutTomorrowMarks() {
        val uiManager = requireStage().uiManager
        val scale = uiManager.scale
        val timeFormat = CurrentTimeFormat.getCurrentFormat()
        val timeZone = timeBar.moment.getTimeZone()
        val t = TimeUtils.localNow(timeZone)
        val h = TimeUtils.getHour(t)
        val dayStart = TimeUtils.startOfDay(t)
        val tomorrowStart = dayStart + 86400000L
        val minGap = MIN_TIME_GAP * scale
        val maxWidth = MAX_TIME_WIDTH * scale
        // Tomorrow's marks appear only late in the day. For example, with minimalHoursToFillScreen
        // at 6, they start from 18:00.
        if (h < 24 - timeBar.minimalHoursToFillScreen) return
        val tomorrow = requestTxt()
        tomorrow.setText(Localizer.translate("Tomorrow"))
        // The label starts at tomorrow's x less the side margin plus a quarter gap, and is not
        // passed through rtl.
        val tomorrowX = timeBar.getXForTime(tomorrowStart) - timeBar.sideMargin + minGap / 4
        tomorrow.setX(tomorrowX)
        var rightBound = tomorrow.getX() + tomorrow.width
        var width = width
        for (i in 0 until 24) {
            val little = tomorrowStart + i * 3600000L
            var x = timeBar.getXForTime(little)
            // Stops once hours run past the control's width.
            if (x > width) break
            if (x - maxWidth / 2 > rightBound) {
                val m = requestTxt()
                m.setText(timeFormat.formatHoursMinutes(little))
                m.setX(timeBar.rtl((x - directionSign * m.width / 2).toFloat()))
                x -= m.width / 2
                m.setY(0f)
                // x is now the label's left edge. At scale 1, a label centered at 500 with width
                // 20 gives 490+30+12 = 532, so the next hour needs a center above 547.
                rightBound = x + maxWidth * 1 + minGap
            }
        }
    }

    /**
     * Reuses the child named txt_N or creates one with fontStyle. It resets alpha to 0.9 and
     * visibility, since hideExtraMarks may have hidden it.
     */
    private fun requestTxt(): TextField {
        val name = "txt_$txtCount"
        var result = txtContainer.getChildByNameOrNull(name) as TextField?
        if (result == null) {
            result = TextFieldFactory.createDefault(fontStyle)
            result.name = name
            txtContainer.addChild(result)
        }
        result.setAlpha(1f * .9f)
        result.setVisible(true)
        txtCount++
        return result
    }

    /**
     * When focus is inside the time bar, the stripe takes the scheme's focusColor at full alpha;
     * otherwise it is white at alpha 0, which hides it.
     */
    private fun updateColor() {
        var color = 0xffffff
        var alpha = 0f
        if (timeBar.isFocusPartOfMe()) {
            color = requireStage().uiManager.getColor("focusColor")
            alpha = 1f
        }
        val stripe = stripe
        if (stripe == null) error("Required value was null.")
        stripe.setColor(color)
        stripe.setAlpha(alpha)
    }

    private fun updateLiveMark() {
        val time = timeBar.moment.getLocalTime()
        val t = TimeUtils.localNow(timeBar.moment.getTimeZone())
        // The mark shows only when the moment falls on the same local day as now and is not live.
        val isVisible =
            TimeUtils.deltaDays(
                t,
                time
            ) == 0L && !timeBar.moment.isLive()
        liveMark.setVisible(isVisible)
        if (!isVisible) return
        val uiManager = requireStage().uiManager
        val scale: Float = uiManager.scale
        val color: Int = uiManager.getColor("minorColor")
        val alpha: Float = uiManager.getFloat("alpha")
        liveMark.setColor(color)
        liveMark.setAlpha(alpha)
        val x = timeBar.getXForTime(t).toFloat()
        liveMark.setX(timeBar.rtl(x - directionSign * liveMark.width / 2))
        liveMark.setY(0f)
        liveMark.width = 6 * scale
        val stripe = stripe
        if (stripe == null) return
        // Height follows the stripe minus 1*scale; without a stripe the height is left as is.
        liveMark.height = stripe.height - 1 * scale
    }

    private fun validateMinuteTimer() {
        if (timeBar.moment.isLive()) {
            minuteTimer.start()
        } else {
            minuteTimer.stop()
        }
    }

    override fun doDispose() {
        timeBar.location.onChange.remove(onLocationChange)
        dateChangeMonitor.onChange.remove(onDateChange)
        dateChangeMonitor.dispose()
        if (BuildConfig.supportsTimeFormatChange) {
            CurrentTimeFormat.changedEvent.remove(onTimeFormatChange)
        }
        minuteTimer.tickEvent.remove(onMinuteTick)
        minuteTimer.stop()
    }

    /**
     * Labels are laid out before the live mark, and the stripe color is updated last, only when a
     * stripe exists.
     */
    override fun doLayout() {
        directionSign = if (Localizer.rightToLeft) -1 else 1
        if (isAllInvalid || isSizeInvalid) {
            layoutMarks()
        }

        if (isAllInvalid || isSizeInvalid || isLiveMarkInvalid) {
            updateLiveMark()
        }
        if (stripe == null) return
        updateColor()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The scheme listener follows the stage lifecycle, because requireStage works only while
        // the control is attached.
        requireStage().uiManager.schemeChange.add(onSchemeChange)
    }

    override fun doStageRemoved() {
        requireStage().uiManager.schemeChange.remove(onSchemeChange)
        super.doStageRemoved()
    }

    private val onSchemeChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColor()
        }
    }

    fun invalidateLiveMark() {
        isLiveMarkInvalid = true
        invalidate()
    }

    /**
     * Accepts only the first stripe. It goes in at index 0 so it draws beneath the live mark and
     * the labels.
     */
    fun setStripe(s: SizedDisplayObject) {
        if (this.stripe != null) {
            Logger.severe("stripe already set")
            return
        }
        addChildAt(s, 0)
        this.stripe = s
        invalidateAll()
    }

    companion object {
        /**
         * Both values are unscaled sizes, multiplied by uiManager.scale before use.
         */
        const val MAX_TIME_WIDTH = 30
        const val MIN_TIME_GAP = 12
    }


}
