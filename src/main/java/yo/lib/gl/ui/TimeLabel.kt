/*
 * Shows a clock as separate text fields for hours, a blinking colon, minutes, an am/pm marker and
 * an optional date, all read from a Moment. Joining a stage subscribes the listeners, creates the
 * fields once, then runs validateTickTimer and update; leaving the stage unsubscribes them and
 * stops the one-second timer. update writes texts and colors, then invalidate and validate lead to
 * doLayout, which centers the colon and places the other fields around it. A one-second timer
 * refreshes the texts and blinks the colon, and a 16 ms timer spins the colon during second 59.
 */
package yo.lib.gl.ui

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

import app.core.Action2
import app.core.BuildConfig
import app.debug2.DateNames
import app.debug2.Localizer
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.time.CurrentTimeFormat
import app.time.DateFormat2
import app.time.IdleTimer
import app.core.TimeUtils

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TextShadow
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Quad
import rs.lib.mp.time.Moment

class TimeLabel(private val moment: Moment) : UiControl() {

    private var isMediumTimeSize = false
    /**
     * These fields are created on the first doStageAdded, so setShadow or layout before that would
     * touch uninitialized properties.
     */
    lateinit private var leftTxt: TextField
    lateinit private var columnTxt: TextField
    lateinit private var rightTxt: TextField
    lateinit private var ampmTxt: TextField
    var showAmpm = true
    var ampmStyle = AMPM_STYLE_EXPAND

    /**
     * Used to animate the column at 59sec
     */
    private var timer = IdleTimer(16)
    private val tickTimer = IdleTimer(1000)
    private var animateStartMs: Long = 0
    @get:JvmName("isAnimateColumn")
    var animateColumn = true
        set(value) {
            if (field == value) return
            field = value
            if (stage == null) return
            validateTickTimer()
        }
    private var isContentCreated = false
    private var isDateVisible = false
    private var debugQuad: Quad? = null
    private lateinit var dateTxt: TextField

    /**
     * Worked cases: second 58 is even, so the colon is shown still; 57 is odd, so it is hidden; 59
     * shows it and starts the spin. When isOff is set, the colon always stays visible and still,
     * so it shows no blinking.
     */
    private fun updateColumn(seconds: Int, isOff: Boolean) {
        val frozen = seconds % 2 == 0 || isOff
        columnTxt.isVisible = true
        columnTxt.rotation = 0f
        // Stopping here on every call ends a spin begun at second 59 when the next second arrives.
        timer.stop()
        if (!frozen) {
            if (seconds == 59) {
                animateStartMs = System.currentTimeMillis()
                timer.start()
            } else {
                columnTxt.isVisible = false
            }
        }
    }

    private fun updateFontStyles() {
        val uiManager = requireStage().uiManager
        val fontStyles = uiManager.fontStyles
        var largeStyle = fontStyles.largeTimeStyle
        var smallStyle = fontStyles.smallTimeStyle
        // The medium style applies only when both the date and the medium flag are on, and then
        // am/pm uses it too instead of the small style.
        if (isDateVisible && isMediumTimeSize) {
            largeStyle = fontStyles.mediumTimeStyle
            smallStyle = largeStyle
        }
        leftTxt.style = largeStyle
        columnTxt.style = largeStyle
        rightTxt.style = largeStyle
        ampmTxt.style = smallStyle
    }

    private fun updateTextColor() {
        val uiManager = requireStage().uiManager
        val color = uiManager.getColor("color")
        // -1 means the scheme gives no color, and a NaN alpha likewise leaves alpha unchanged.
        if (color != -1) {
            leftTxt.color = color
            columnTxt.color = color
            rightTxt.color = color
            ampmTxt.color = color
            // A hidden date field is skipped; update sets its visibility before calling this, so
            // it is colored once shown.
            if (dateTxt.isVisible) {
                dateTxt.color = color
            }
        }
        val alpha = uiManager.getFloat("alpha")
        if (!alpha.isNaN()) {
            leftTxt.alpha = alpha
            columnTxt.alpha = alpha
            rightTxt.alpha = alpha
            ampmTxt.alpha = alpha
            if (dateTxt.isVisible) {
                dateTxt.alpha = alpha
            }
        }
    }
    private fun validateTickTimer() {
        tickTimer.stop()
        // The colon blinks only for a live moment with ticking enabled and animateColumn on;
        // otherwise it stays static and no tick runs.
        val isLive = moment.isLive() && !BuildConfig.isClockTickDisabled && animateColumn
        // Example: local time 125,500 ms gives 125,500 % 60,000 = 5,500, then / 1000 = second 5.
        updateColumn((moment.getCurrentLocalTime() % 60000 / 1000).toInt(), !isLive)
        if (isLive) {
            // Each tick calls back here, so the timer is stopped and restarted every second.
            tickTimer.start()
        }
    }

    override fun doLayout() {
        if (stage == null) return
        var h = (leftTxt.height + 0).toInt()
        if (isDateVisible) h += dateTxt.height.toInt()
        // An explicit height overrides the content height h, and content is centered vertically
        // inside it.
        val height = if (explicitHeight.isNaN()) h else explicitHeight.toInt()
        val ampmWidth = if (ampmTxt.isVisible && ampmStyle == AMPM_STYLE_EXPAND) ampmTxt.width else 0f
        // All spacing scales with the colon's height; for a height of 102, unit is 2 and
        // spaceWidth is the colon width plus 10.
        val unit = columnTxt.height / 51f
        val spaceWidth = columnTxt.width + unit * 5
        val dy = unit * 0
        val p4: Float = unit * 2
        // The pivot sits at the colon's center, offset down by 4 units, so the rotation spins it
        // in place.
        columnTxt.pivotX = floor(columnTxt.width / 2).toFloat()
        columnTxt.pivotY = floor(columnTxt.height / 2 + 4 * unit).toFloat()
        var width = actualWidth
        if (ampmStyle == AMPM_STYLE_EXPAND) {
            // The am/pm width plus gap p4 is taken off, so the hours and minutes are centered in
            // the remaining width, with am/pm to their right.
            width = width - ampmWidth - p4
        }
        val center = width / 2
        val top = height / 2f - h / 2
        columnTxt.x = floor(center).toFloat()
        val y = top + leftTxt.height / 2
        columnTxt.y = floor(y).toFloat()
        // The hours end half a gap left of center, and the minutes start half a gap right of it.
        var x = center - leftTxt.width - spaceWidth / 2 - dy
        leftTxt.x = floor(x).toFloat()
        leftTxt.y = floor(y).toFloat()
        leftTxt.pivotY = floor((columnTxt.height / 2).toFloat()).toFloat()
        x = center + spaceWidth / 2 + dy
        rightTxt.x = floor(x).toFloat()
        rightTxt.y = floor(y).toFloat()
        rightTxt.pivotY = floor(columnTxt.height / 2).toFloat()
        ampmTxt.x = floor(rightTxt.x + rightTxt.width + p4).toFloat()
        var dy1: Float = (height / 2 - h / 2).toFloat()
        // Outside medium size the marker sits 2 units lower than the top of the content.
        if (!isMediumTimeSize) {
            dy1 += unit * 2
        }
        val ampmY = ceil(dy1)
        ampmTxt.y = ampmY.toFloat()
        if (isDateVisible) {
            // The date is centered horizontally and aligned to the bottom of the content.
            dateTxt.x = this.width / 2 - dateTxt.width / 2
            dateTxt.y = (height / 2 + h / 2 - dateTxt.height).toFloat()
        }
        if (explicitHeight.isNaN()) {
            // With no explicit height, the control takes the content height h.
            setSizeInternal(actualWidth, h.toFloat(), false)
        }
    }

    override fun doInit() {}

    private val tick = EventListener<Event2> {
        update()
        validateTickTimer()
    }

    private val tickAnimate = EventListener<Event2> {
        // Seconds since the spin began become a full turn per second; at 250 ms this is 0.25 × 2π,
        // a quarter turn.
        val f = (System.currentTimeMillis() - animateStartMs) / 1000f
        columnTxt.rotation = (f * 2 * Math.PI).toFloat()
    }

    private val onTimeFormatChange = EventListener<Any?> {
        // The update is posted through threadController rather than run inside the event callback.
        threadController.post({ update() })
    }

    private val onDebugGmtChange = EventListener<Any> {
        threadController.postAction(object : Action2 {
            override fun run() {
                update()
            }
        })
    }

    private val onMomentChange = EventListener<Event2> {
        update()
        validateTickTimer()
    }

    private val onSchemeChange = EventListener<Any?> {
        updateTextColor()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val uiManager = requireStage().uiManager
        uiManager.schemeChange.add(onSchemeChange)
        timer.tickEvent.add(tickAnimate)
        tickTimer.tickEvent.add(tick)
        moment.onChange.add(onMomentChange)
        CurrentTimeFormat.changedEvent.add(onTimeFormatChange)
        if (BuildConfig.isDebug) {
            TimeUtils.debugGmtChange.add(onDebugGmtChange)
        }

        // Content is built once; later re-adds only restyle the existing fields.
        if (!isContentCreated) {
            isContentCreated = true
            val fontStyles = uiManager.fontStyles
            var style = fontStyles.largeTimeStyle
            var ampmStyle = fontStyles.smallTimeStyle
            // Here the medium style depends only on isDateVisible, not on isMediumTimeSize.
            if (isDateVisible)   {
                style = fontStyles.mediumTimeStyle
                ampmStyle = style
            }
            val txt = TextFieldFactory.createDefault(style)
            addChild(txt)
            leftTxt = txt

            val column = TextFieldFactory.createDefault(style)
            addChild(column)
            columnTxt = column
            column.setText(":")

            val right = TextFieldFactory.createDefault(style)
            addChild(right)
            rightTxt = right

            val ampm = TextFieldFactory.createDefault(ampmStyle)
            addChild(ampm)
            ampmTxt = ampm

            val date = TextFieldFactory.createDefault(fontStyles.dateStyle)
            dateTxt = date
            addChild(date)
        } else {
            updateFontStyles()
        }
        validateTickTimer()
        update()
    }

    override fun doStageRemoved() {
        // The stage must still be attached here, so this runs before super.doStageRemoved.
        val uiManager = requireStage().uiManager
        uiManager.schemeChange.remove(onSchemeChange)
        tickTimer.stop()
        timer.tickEvent.remove(tickAnimate)
        tickTimer.tickEvent.remove(tick)
        moment.onChange.remove(onMomentChange)
        CurrentTimeFormat.changedEvent.remove(onTimeFormatChange)
        if (BuildConfig.isDebug) {
            TimeUtils.debugGmtChange.remove(onDebugGmtChange)
        }
        super.doStageRemoved()
    }

    fun setDateVisible(isVisible: Boolean) {
        if (isDateVisible == isVisible) return
        isDateVisible = isVisible

        // Off stage the flag is only stored; the next doStageAdded applies it through
        // updateFontStyles.
        if (stage == null) return

        updateFontStyles()
        update()
    }

    fun setMediumTimeSize(value: Boolean) {
        if (isMediumTimeSize == value) return

        isMediumTimeSize = value
        if (stage == null) return
        updateFontStyles()
        update()
    }

    fun setShadow(shadow: TextShadow) {
        leftTxt.setShadow(shadow)
        columnTxt.setShadow(shadow)
        rightTxt.setShadow(shadow)
        ampmTxt.setShadow(shadow)
    }

    fun update() {
        val currentFormat = CurrentTimeFormat.getCurrentFormat()
        val time = moment.computeLocalTime()
        val text = currentFormat.formatHours(time)
        leftTxt.setText(text)
        // Example: 3,723,000 ms is 62 whole minutes, and 62 % 60 shows minute 02.
        val minutes = floor((time / 60000).toDouble()).toInt()
        rightTxt.setText(DateFormat2.formatMinutes(minutes % 60))
        var n = ""
        if (showAmpm) {
            n = currentFormat.amPmMarker(time)
            // An empty marker leaves the old text in place but hides the field below.
            if ("" != n) {
                ampmTxt.setText(StringBuilder().append(n.lowercase(Locale.ROOT)).toString())
            }
        }
        ampmTxt.isVisible = "" != n
        if (isDateVisible) {
            val locale = Localizer.instance.requireLocale()
            val languageCode = Localizer.getLanguageCode(locale)
            val day = StringBuilder().append("" + TimeUtils.getDayOfMonth(time)).toString()
            val month = TimeUtils.getMonth(time)
            // The month is used directly as an index, while the day of week is 1-based, so 1 is
            // subtracted.
            val monthName = DateNames.shortMonthNames[month]
            val weekDay = TimeUtils.getDayOfWeek(time)
            val weekDayName = DateNames.twoLetterDayNames[weekDay - 1]
            dateTxt.setText(DateFormat2.formatDate(weekDayName, monthName, day, languageCode))
        }
        dateTxt.isVisible = isDateVisible
        updateTextColor()
        invalidate()
        // validate right after invalidate runs doLayout now, so positions match the new text
        // widths.
        validate()
    }

    companion object {
        private val SHOW_DEBUG_QUAD = false

        /**
         * Only this style value reserves am/pm width in doLayout; any other value centers hours
         * and minutes on the full width.
         */
        var AMPM_STYLE_EXPAND: Int = 0
    }
}
