/*
 * Draws a horizontal time strip of weather, temperature and time layers with a cursor, and lets
 * touch drags, taps and D-pad keys move the shared moment's local time. The moment goes back to
 * live when the chosen time would be at or before the location's current local time. The cursor,
 * skins, separator and touch handlers all go through getXForTime and getTimeForX, so those two,
 * getDayWidth and findDayHourToXFactor must change together. When the moment is not at a day
 * boundary, the day from getLocalDay fills the width between the side margins. At a boundary the
 * strip starts at the location's current time and may add a tomorrow section; listeners are wired
 * in doStageAdded and removed in doStageRemoved.
 */
package yo.lib.gl.ui.timeBar

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.PressableHighlight
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Bitmap
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.time.Moment
import time.DateChangeMonitor
import app.time.IdleTimer
import app.core.TimeUtils
import app.core.BuildConfig
import app.core.Logger
import app.debug2.Localizer
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.floor
import kotlin.math.max

/**
 * location and momentModel are fixed at construction, and moment is read from momentModel once, so
 * the bar keeps following that same Moment object.
 */
class TimeBar(
    val location: Location,
    val momentModel: MomentModel,
) : UiControl() {
    /**
     * Must be assigned before doInit runs, which stacks them beneath the layers; reading them
     * earlier throws because they are lateinit.
     */
    lateinit var todaySkin: PressableHighlight
    lateinit var tomorrowSkin: PressableHighlight
    lateinit var separatorSkin: PressableHighlight

    /**
     * Fired with null at the end of each touch that had a recorded start point, whether it was a
     * tap, a horizontal drag or a vertical one.
     */
    private val onDragFinish = Signal<Any?>()

    var gap = 8f

    private var light= -31f

    private var skin: DisplayObject? = null

    /**
     * Margin on each side, in pixels
     */
    var sideMargin = 50f

    /**
     * Pixels per hour while dragging; taken from findDayHourToXFactor at touch start, so a drag
     * keeps one scale for its whole gesture.
     */
    private var dragHourToXFactor = 1f

    /**
     * Changing it invalidates the layers too, because both mappings and getDayWidth depend on it
     * at a day boundary.
     */
    var minimalHoursToFillScreen = 15f
    set(value) {
        if (field == value) return
        field = value
        invalidateAll()
    }
    /**
     * -1 disables the limited-forecast notice; changing it calls only invalidate, not
     * invalidateAll.
     */
    var limitedDayCount = -1
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private var limitedButton: Button2? = null

    /**
     * Created lazily in doLayout the first time the tomorrow section is laid out, then reused.
     */
    private var midnightSeparator : DisplayObject? = null

    /**
     * Set to 12 * scale by doLayout; it stays 0 until the first layout, so mappings computed
     * before then leave no gap before tomorrow.
     */
    private var tomorrowGapWidth = 0f

    /**
     * Runs on each tick of the 60000 ms timer built in init, so the live cursor and layers follow
     * the clock.
     */
    private val onMinuteTick = EventListener<Event2> {
        updateCursor()
        invalidateAll()
    }

    private val onMotionSignal = EventListener<RsMotionEvent> {
        val event = it as RsMotionEvent
        // While no horizontal drag is in progress the event also bubbles to ancestors; once
        // dragging, bubbles is left as it was.
        if (!isDragged) {
            event.bubbles = true
        }
        if (event.isStart()) {
            onTouchBegan(event)
        } else if (event.isMove()) {
            onMove(event)
        } else if (event.isUp()) {
            onTouchEnd(event)
        }
    }

    private var liveMinuteTimer: IdleTimer
    /**
     * Lowest x today's end may take in the day-boundary mappings; 80 * scale after doLayout, 0
     * before it.
     */
    private var minTodayEndX = 0f

    var moment = momentModel.moment
        private set
    private val contentContainer: DisplayObjectContainer
    private val content: DisplayObjectContainer
    val timeLayer: TimeLayer
    val weatherLayer: WeatherLayer
    val temperatureLayer: TemperatureLayer
    var cursor: TimeBarCursor
        private set

    private val onSchemeChange = EventListener<Any?> { updateColor() }

    /**
     * A moment change repositions the cursor and refreshes the live mark without a full relayout.
     */
    private val onMomentChange = EventListener<Event2> {
        timeLayer.invalidateLiveMark()
        updateCursor()
    }

    private val onLocationChange = EventListener<Event2> {
        val delta = (it as DeltaEvent).data as LocationDelta
        // Only these kinds of location change lead to a full invalidation; any other delta is
        // ignored.
        if (delta.all || delta.weather != null || delta.home || delta.switched || delta.info) {
            invalidateAll()
        }
    }

    private val onDateChange = EventListener<Any> {
        updateCursor()
        timeLayer.invalidate()
        temperatureLayer.invalidate()
        weatherLayer.invalidate()
        // The day cache is cleared before invalidateAll so the next layout reads day values for
        // the new date.
        moment.clearDayCache()
        invalidateAll()
    }

    private val onDebugGmtChange = EventListener<Any> {
        // invalidateAll is deferred through threadController.post instead of running inside the
        // listener.
        threadController.post { invalidateAll() }
    }

    private val onKey: EventListener<Any?> = EventListener<Any?> {
        val event = it as RsKeyEvent
        val keyCode = event.keyCode
        // Only action 0 (key down) is handled; other key actions are ignored, so one press moves
        // time once.
        if (event.action != 0) {
            return@EventListener
        }
        when (keyCode) {
            // D-pad left
            21 -> {
                onLeft(event)
                event.consumed = true
            }

            // D-pad right
            22 -> {
                onRight(event)
                event.consumed = true
            }
        }
    }
    /**
     * Set by setTomrrowVisible; the tomorrow section exists in the mappings and in doLayout only
     * when this is true and the moment is at a day boundary.
     */
    private var isTomorrowVisible = false
    /**
     * isDragged and isVerticalDragged exclude each other: once onMove sets one, the other cannot
     * be set until the next touch begins.
     */
    private var isDragged = false
    private var isVerticalDragged = false
    private var dragStartPoint: Point2? = null
    private var dragStartLocalMs = 0L
    private lateinit var dateChangeMonitor: DateChangeMonitor
    private var _isFocusKeyListened = false
    private var currentTime = 0L

    /**
     * Children are added in this order, so the cursor draws above the time, weather and
     * temperature layers. The minute timer starts only if the moment is live here, because
     * validateMinuteTimer is called from nowhere else in this class.
     */
    init {
        name = "TimeBar"
        supportsRtl = true
        setInteractive(true)
        isFocusable = true
        liveMinuteTimer = IdleTimer(60000L)
        liveMinuteTimer.onTick.addListener(onMinuteTick)
        contentContainer = DisplayObjectContainer()
        content = DisplayObjectContainer()
        contentContainer.addChild(content)
        timeLayer = TimeLayer(this)
        content.addChild(timeLayer)
        weatherLayer = WeatherLayer(this)
        content.addChild(weatherLayer)
        temperatureLayer = TemperatureLayer(this)
        content.addChild(temperatureLayer)
        cursor = TimeBarCursor(this)
        content.addChild(cursor)
        startTouchListening()
        validateMinuteTimer()
        addChild(contentContainer)
    }

    /**
     * Built once by doLayout when the forecast limit is first reached; it is disabled and shows
     * the translated notice with a faint lock icon.
     */
    private fun createLimitedButton(): Button2 {
        val uiManager = requireStage().uiManager
        val button = Button2()
        button.setEnabled(false)
        button.name = "yo-transparent-button"
        button.ensureLabel().text = Localizer.translate("Weather forecast is limited")
        val iconAtlas = CoreStage.instance.uiAtlas
        val iconBitmap = Bitmap(iconAtlas.findRegion("lock"))
        iconBitmap.alpha = 0.2f
        button.setIcon(iconBitmap)
        button.setGap(uiManager.scale * 5)
        button.setAlignment(2)
        return button
    }

    /**
     * Builds five white dashes in one column: each takes height / 5, two thirds dash and one third
     * gap, truncated to whole pixels, with half a gap above the first. Example: height 60 gives
     * dashes of 8 at y 2, 14, 26, 38, 50. The pivot at the bottom centre lets callers place it by
     * its base; dash sizes come from the height at creation.
     */
    private fun createMidnightSeparator(): DisplayObject {
        val container = DisplayObjectContainer()
        val scale = requireStage().uiManager.scale
        val lineWidth = scale * 2.5f
        val dashCount = 5
        val height = height
        var dashSpan = height / 5
        var dashHeight = (dashSpan * 2f / 3).toInt()
        var gapBetweenDashes = (dashSpan * 1f / 3).toInt()
        var dashY = gapBetweenDashes / 2
        for (i in 1..dashCount) {
            val dashColor = ColorRect()
            dashColor.width = lineWidth
            dashColor.height = dashHeight.toFloat()
            dashColor.color = 0xffffff
            dashColor.y = dashY.toFloat()
            dashY += dashHeight + gapBetweenDashes
            container.addChild(dashColor)
        }
        val w = lineWidth / 2
        container.pivotX = w
        container.pivotY = height
        return container
    }

    /**
     * Pixels per hour over the inner width. Example: width 500, sideMargin 50, minimal 15: at hour
     * 6, 18 hours remain and give 400 / 18 ≈ 22.2; at hour 18 only 6 remain, so 15 is used and
     * gives about 26.7.
     */
    private fun findDayHourToXFactor(): Float {
        val m = moment
        if (!m.isAtDayBoundary()) {
            return (width - 2 * sideMargin) / 24f
        }
        val dayMs = TimeUtils.getHoursOfDay(TimeUtils.localNow(m.getTimeZone()))
        val dayHours = 24f
        val minimal = minimalHoursToFillScreen
        // The same test as in getDayWidth and getTimeForX: the remaining hours of today, stretched
        // over the width when they exceed the minimal span.
        val durationH = if (dayHours - dayMs > minimal) {
            dayHours - dayMs
        } else {
            minimal
        }
        return (width - 2 * sideMargin) / durationH
    }

    /**
     * Tomorrow always spreads 24 hours over the inner width, the same scale as a plain day.
     */
    private fun findTomorrowHourToXFactor(): Float {
        return (width - 2 * sideMargin) / 24f
    }

    /**
     * Returns the width in pixels taken by the day.
     */
    private fun getDayWidth(): Float {
        val m = moment
        if (!m.isAtDayBoundary()) {
            return (width - 2 * sideMargin).toInt().toFloat()
        }
        // This uses the location's current local time, as getTimeForX does. Here the stretched
        // case is tested with the same threshold.
        val dayMs = TimeUtils.getHoursOfDay(TimeUtils.localNow(m.getTimeZone()))
        val dayHours = 24f
        // Example: width 500, sideMargin 50, minimal 15. At hour 6 the full 400 is returned; at
        // hour 18 the 6 remaining hours take 400 * 6 / 15 = 160.
        return if (dayMs < dayHours - minimalHoursToFillScreen) {
            (width - 2 * sideMargin).toInt().toFloat()
        } else {
            ((width - 2f * sideMargin) * (dayHours - dayMs) / minimalHoursToFillScreen).toInt().toFloat()
        }
    }

    /**
     * Steps back by KEY_PRESS_DELTA_MS, or KEY_SCROLL_DELTA_MS with any modifier. Stepping back to
     * or before the current local time goes live instead.
     */
    private fun onLeft(event: RsKeyEvent) {
        // dayStart is the location's current local time, not the start of a day; it is the floor
        // for stepping back.
        val dayStart = TimeUtils.localNow(moment.getTimeZone())
        val timeDelta = if (event.modifiers == 0) KEY_PRESS_DELTA_MS else KEY_SCROLL_DELTA_MS
        val futureTime = moment.getLocalTimeMs() - timeDelta
        if (futureTime > dayStart) {
            moment.setLocalTimeMs(futureTime)
        } else {
            // A plain press while already live moves focus out of the bar by detaching the focus
            // source, leaving time unchanged; with modifiers, or when not live, the moment goes
            // live.
            if (moment.isLive() && event.modifiers == 0) {
                val uiManager = requireStage().uiManager
                val focusSource = uiManager.focusSource ?: throw IllegalStateException("Required value was null.")
                focusSource.detach()
                return
            }
            moment.goLive()
        }
    }

    private fun onMove(event: RsMotionEvent) {
        val point = Point2(event.x, event.y)
        globalToLocal(point, point)
        val startPoint = dragStartPoint ?: return
        val dx = point.x - startPoint.x
        // Propagation stopped before a horizontal drag began means another handler took the
        // gesture, so it is treated as vertical and ignored until touch end.
        if (!isDragged && event.isPropagationStopped()) {
            isVerticalDragged = true
        }
        // A horizontal drag begins only once the event is marked handled; the start time is then
        // recomputed from the start point under the current layout.
        if (!isDragged && !isVerticalDragged && event.isHandled()) {
            isDragged = true
            dragStartLocalMs = getTimeForX(startPoint.x)
        }
        if (!isDragged) return
        // Example: at the plain-day factor 400 / 24 ≈ 16.7 px per hour, dx 50 moves the time 3
        // hours from dragStartLocalMs.
        val deltaHours = dx / dragHourToXFactor
        val hourMs = 60f * 60 * 1000
        val localMs = dragStartLocalMs + (deltaHours * hourMs).toLong()
        Logger.info("dx=" + dx + ", localMs, hours=" + localMs % 86400000L / hourMs)
        // currentTime holds the local time taken at touch start, so dragging to or before it
        // returns the moment to live.
        if (localMs > currentTime) {
            moment.setLocalTimeMs(localMs)
        } else {
            moment.goLive()
        }
        moment.dispatchChanged()
    }

    /**
     * Steps forward with no upper bound and never goes live; KEY_SCROLL_DELTA_MS applies when any
     * modifier is held.
     */
    private fun onRight(event: RsKeyEvent) {
        val timeDelta = if (event.modifiers == 0) KEY_PRESS_DELTA_MS else KEY_SCROLL_DELTA_MS
        moment.setLocalTimeMs(moment.getLocalTimeMs() + timeDelta)
    }

    /**
     * Resets gesture state and captures what later handlers compare against: the start point in
     * local coordinates, its time under the current mapping, and the drag scale.
     */
    private fun onTouchBegan(event: RsMotionEvent) {
        isDragged = false
        isVerticalDragged = false
        val point = Point2(event.x, event.y)
        globalToLocal(point, point)
        dragStartPoint = point
        // The location's current local time. Both the drag and tap paths compare against it to
        // decide when to go live.
        currentTime = TimeUtils.localNow(moment.getTimeZone())
        dragStartLocalMs = getTimeForX(point.x)
        dragHourToXFactor = findDayHourToXFactor()
    }

    /**
     * Event type 3 returns before any state is reset, so dragStartPoint and the drag flags stay as
     * they were and onDragFinish is not fired.
     */
    private fun onTouchEnd(event: RsMotionEvent) {
        // In right-to-left layouts a tap's offset is negated before it becomes a time.
        val directionSign = if (supportsRtl && Localizer.isRightToLeft) -1 else 1
        if (event.getEventType() == 3) {
            return
        }
        val startPoint = dragStartPoint ?: return
        val point = Point2(event.x, event.y)
        globalToLocal(point, point)
        // Only a touch that never became a drag of either kind is handled as a tap.
        if (!isDragged && !isVerticalDragged) {
            val dx = directionSign * (point.x - startPoint.x)
            // A tap uses the 24-hour scale, not the drag scale. Example: width 500, sideMargin 50,
            // dx 100 gives 86400000 * 100 / 400 = 21600000 ms, six hours.
            val deltaMs = (86400000L * (dx / (width - 2 * sideMargin))).toLong()
            val localMs = dragStartLocalMs + deltaMs
            if (localMs > currentTime) {
                moment.setLocalTimeMs(localMs)
            } else {
                moment.goLive()
            }
            moment.dispatchChanged()
        }
        // State is cleared for taps and drags alike before onDragFinish fires.
        isDragged = false
        isVerticalDragged = false
        dragStartPoint = null
        onDragFinish.dispatch(null)
    }

    private fun startTouchListening() {
        onMotion.addListener(onMotionSignal)
    }

    private fun stopTouchListening() {
        onMotion.removeListener(onMotionSignal)
    }

    /**
     * Returns early without a stage because colours come from its uiManager. When focus is inside
     * the bar the time labels turn white and fully opaque; otherwise they take the scheme's minor
     * colour and alpha like the temperature layer and separator.
     */
    private fun updateColor() {
        if (stage == null) return
        val uiManager = requireStage().uiManager
        val color = uiManager.getColor("minorColor")
        val alpha = uiManager.getFloat("alpha")
        temperatureLayer.color = color
        temperatureLayer.alpha = alpha

        weatherLayer.color = 0xffffff
        weatherLayer.alpha = alpha
        val txtContainer = timeLayer.txtContainer
        txtContainer.setColorLight(if (!isFocusPartOfMe()) color else 0xffffff)
        txtContainer.alpha = if (isFocusPartOfMe()) 1f else alpha

        if (midnightSeparator != null) {
            midnightSeparator?.color = color
            midnightSeparator?.alpha = alpha
        }
    }

    /**
     * Places the cursor at the moment's current local time through getXForTime, mirrored by rtl
     * and floored to a whole pixel, and centres it on the time layer raised by one scaled pixel,
     * so the time layer's position must be set first. A stage is required.
     */
    internal fun updateCursor() {
        val uiManager = requireStage().uiManager
        val scale = uiManager.scale
        cursor.setLive(moment.isLive())
        cursor.validate()
        val x = (getXForTime(moment.getCurrentLocalTime()))
        cursor.x = rtl(floor(x))
        cursor.y = floor((timeLayer.y + timeLayer.height / 2)) - (1 * scale)
    }

    /**
     * _isFocusKeyListened records whether onKey is on the stage's key signal, so repeated calls
     * add or remove it at most once; nothing happens without a stage.
     */
    private fun updateFocusKeyListener() {
        if (stage == null) return
        val isFocusPartOfMe = isFocusPartOfMe()
        if (_isFocusKeyListened == isFocusPartOfMe) return
        _isFocusKeyListened = isFocusPartOfMe
        if (isFocusPartOfMe) {
            requireStage().onKey.addListener(onKey)
        } else {
            requireStage().onKey.removeListener(onKey)
        }
    }

    private fun validateMinuteTimer() {
        if (moment.isLive()) {
            liveMinuteTimer.start()
        } else {
            liveMinuteTimer.stop()
        }
    }

    /**
     * Refreshes the key listener, time labels and colours from the current focus state.
     */
    fun afterCursorFocused(value: Boolean) {
        updateFocusKeyListener()
        timeLayer.invalidate()
        updateColor()
    }

    /**
     * Undoes the init wiring: the tick and touch listeners are removed and the timer stopped; the
     * cursor is disposed only if it is not already.
     */
    override fun doDispose() {
        if (!cursor.isDisposed) {
            cursor.dispose()
        }
        liveMinuteTimer.onTick.removeListener(onMinuteTick)
        liveMinuteTimer.stop()
        stopTouchListening()
    }

    /**
     * Each skin is inserted at index 0, so from the bottom the order is separatorSkin,
     * tomorrowSkin, todaySkin, then the layers and cursor.
     */
    override fun doInit() {
        super.doInit()
        content.addChildAt(todaySkin, 0)
        content.addChildAt(tomorrowSkin, 0)
        content.addChildAt(separatorSkin, 0)
    }

    /**
     * tomorrowGapWidth is refreshed on every pass, everything else only when everything or the
     * size is invalid.
     */
    override fun doLayout() {
        super.doLayout()
        val uiManager = requireStage().uiManager
        val scale = uiManager.scale
        tomorrowGapWidth = 12 * scale
        // Weather sits at the top after a small gap, time along the bottom, and temperature just
        // above time, overlapping it by verticalGap.
        if (isAllInvalid || isSizeInvalid) {
            val skin = this.skin
            if (skin != null) {
                DisplayUtil.setSizeOf(skin, width, height)
            }
            minTodayEndX = 80 * scale
            val verticalGap = 2f * scale
            weatherLayer.width = width
            weatherLayer.validate()
            weatherLayer.x = 0f
            weatherLayer.y = floor(verticalGap)
            timeLayer.width = width
            timeLayer.validate()
            timeLayer.x = 0f
            timeLayer.y = floor(height - timeLayer.height)
            temperatureLayer.width = width
            temperatureLayer.apply()
            temperatureLayer.x = 0f
            temperatureLayer.y = floor(timeLayer.y - temperatureLayer.height + verticalGap)
            val m = moment
            val now = m.getCurrentLocalTime()
            val today = TimeUtils.localNow(moment.getTimeZone())
            // Example: with limitedDayCount 3 the notice appears once deltaDays counts three or
            // more days between the moment's current local time and today.
            val isScreenLimited = (limitedDayCount != -1
                    && TimeUtils.deltaDays(now, today) >= limitedDayCount)

            var todayWidth = width.toInt()
            separatorSkin.isVisible = false
            tomorrowSkin.isVisible = m.isAtDayBoundary() && isTomorrowVisible
            // The tomorrow section is laid out only at a day boundary with tomorrow visible; the
            // separator is positioned but kept hidden.
            if (m.isAtDayBoundary() && isTomorrowVisible) {
                var separator = midnightSeparator
                if (midnightSeparator == null) {
                    separator = createMidnightSeparator()
                    midnightSeparator = separator
                    content.addChild(separator!!)
                }
                separator!!.isVisible = false
                val tomorrowStart = TimeUtils.startOfDay(today) + 86400000L
                // When fewer than minimalHoursToFillScreen hours remain this is todayEndX + 2 *
                // sideMargin + tomorrowGapWidth; otherwise it is width + 2 * sideMargin +
                // tomorrowGapWidth, which puts tomorrow's skin past the width so it is hidden.
                val tomorrowStartX = getXForTime(tomorrowStart)
                // Today's skin ends one gap before tomorrow's x minus the margin, the separator
                // sits mid-gap, and tomorrow's skin starts there and runs 32 * scale past the
                // right edge.
                todayWidth = (tomorrowStartX - sideMargin - tomorrowGapWidth).toInt()
                separator.x = tomorrowStartX - sideMargin - tomorrowGapWidth / 2
                separator.y = height
                separatorSkin.x = 0f
                DisplayUtil.setSizeOf(separatorSkin, width, height)
                tomorrowSkin.isVisible = tomorrowStartX - sideMargin < width
                val x = (tomorrowStartX - sideMargin).toInt()
                tomorrowSkin.x = x.toFloat()
                tomorrowSkin.y = 4 * scale
                val tomorrowWidth = width - x.toFloat()
                DisplayUtil.setSizeOf(tomorrowSkin, tomorrowWidth + 32 * scale, height - 4 * scale)
            } else  {
                if  (midnightSeparator != null) {
                    midnightSeparator!!.isVisible = false
                }
            }
            DisplayUtil.setSizeOf(todaySkin, todayWidth.toFloat(), height)
            // The button is created on first need and kept; later passes only toggle its
            // visibility. It is centred horizontally and between the top and the temperature
            // layer's bottom.
            if (isScreenLimited) {
                var b = limitedButton
                if (limitedButton === null) {
                    b = createLimitedButton()
                    limitedButton = b
                    addChild(b)
                }
                b!!.validate()
                b.x = width / 2 - b.width / 2
                b.y = (temperatureLayer.y + temperatureLayer.height) / 2 - b.height / 2
            }
            (limitedButton as UiControl?)?.let { it.isVisible = isScreenLimited }
            // The cursor goes last because its y depends on the time layer position set above.
            updateCursor()
        }
    }

    /**
     * A new DateChangeMonitor is created on every stage add and disposed on removal, so
     * doStageRemoved relies on this having run.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().uiManager.schemeChange.addListener(onSchemeChange)

        dateChangeMonitor = DateChangeMonitor(moment)
        dateChangeMonitor.onChange.addListener(onDateChange)
        moment.onChange.addListener(onMomentChange)
        location.onChange.addListener(onLocationChange)
        if (BuildConfig.DEBUG) {
            TimeUtils.debugGmtChange.addListener(onDebugGmtChange)
        }
        updateFocusKeyListener()
        updateColor()
    }

    /**
     * Removes what doStageAdded added; the key listener is removed only if updateFocusKeyListener
     * had added it.
     */
    override fun doStageRemoved() {
        requireStage().uiManager.schemeChange.removeListener(onSchemeChange)
        if (_isFocusKeyListened) {
            requireStage().onKey.removeListener(onKey)
            _isFocusKeyListened = false
        }
        dateChangeMonitor.onChange.removeListener(onDateChange)
        dateChangeMonitor.dispose()
        moment.onChange.removeListener(onMomentChange)
        if (BuildConfig.DEBUG) {
            TimeUtils.debugGmtChange.removeListener(onDebugGmtChange)
        }
        location.onChange.removeListener(onLocationChange)
        super.doStageRemoved()
    }

    /**
     * Converts a local x to local time in ms.
     *
     * @param x local x to convert to time
     */
    fun getTimeForX(x: Float): Long {
        // Two mappings share this origin: a plain day spans sideMargin..width-sideMargin over 24
        // hours, a day-boundary moment starts at the location's current time. Example: width 500,
        // sideMargin 50, x 275 gives localDay plus 12 hours.
        val m = moment
        // dayStart is the location's current local time, the origin at a day boundary; localDay
        // anchors the plain mapping and tomorrow.
        val dayStart = TimeUtils.localNow(m.getTimeZone())
        val localDay = m.getLocalDay()
        val dayWidth = getDayWidth()
        if (!m.isAtDayBoundary()) {
            return (localDay + (86400000L * (x - sideMargin) / dayWidth)).toLong()
        }

        val dayHoursFull = 24f
        val todayAtLocation = TimeUtils.getHoursOfDay(dayStart)
        // Enough hours remain, so they are spread over getDayWidth, the full inner width.
        if (todayAtLocation < dayHoursFull - minimalHoursToFillScreen) {
            return (dayStart + (dayHoursFull - todayAtLocation) * (x - sideMargin) / dayWidth * 3600000L).toLong()
        }
        // Otherwise hours use the minimal scale. Example: width 500, sideMargin 50, minimal 15,
        // hour 18, minTodayEndX 80: hourToX ≈ 26.7, dayX 160, todayEndX 210; with tomorrow hidden
        // today starts at x 290 and ends at 450, with it shown it starts at x 50.
        val hourToX = (width - 2 * sideMargin) / minimalHoursToFillScreen
        val dayX = (dayHoursFull - todayAtLocation) * hourToX
        var todayEndX = sideMargin + dayX
        todayEndX = max(todayEndX, minTodayEndX)
        val tomorrowStartX: Float = when {
            isTomorrowVisible -> todayEndX - dayX
            else -> width - sideMargin - dayX
        }
        if (x < todayEndX || !isTomorrowVisible) {
            return (dayStart + 3600000L * (x - tomorrowStartX) / hourToX).toLong()
        }
        // Between today's end and tomorrowEndX lies the band of margins and gap, mapped to
        // localDay plus 24 hours; beyond it tomorrow runs at the 24-hour scale. With scale 1 in
        // the example above, tomorrowEndX is 322.
        val tomorrowEndX = todayEndX + sideMargin + tomorrowGapWidth + sideMargin
        if (x < tomorrowEndX) {
            return localDay + 86400000L
        }
        val tomorrowFactor = findTomorrowHourToXFactor()
        val tomorrow = localDay + (dayHoursFull + (x - tomorrowEndX) / tomorrowFactor) * 3600000L
        return tomorrow.toLong()
    }

    /**
     * Inverse of getTimeForX, using the same branches and the same todayEndX and tomorrowStartX
     * formulas.
     */
    fun getXForTime(localMs: Long): Float {
        val m = moment
        if (!m.isAtDayBoundary()) {
            // Example: width 500, sideMargin 50, localMs six hours after getLocalDay gives
            // fraction 0.25 and x 150.
            val msFraction = (localMs - m.getLocalDay()) / 3.6e6f / 24f
            return sideMargin + (width - 2 * sideMargin) * msFraction
        }

        val dayStart = TimeUtils.localNow(m.getTimeZone())
        val tomorrowStart = TimeUtils.startOfDay(dayStart) + 86400000L
        val todayAtLocation = TimeUtils.getHoursOfDay(dayStart)
        val hoursSinceDayStart = (localMs - dayStart) / 3.6e6f

        val dayHours = 24f
        if (todayAtLocation < dayHours - minimalHoursToFillScreen) {
            // When today's remaining hours fill the strip, any time from tomorrow on is pushed
            // past the right edge.
            if (localMs >= tomorrowStart) {
                return width + 2 * sideMargin + tomorrowGapWidth
            }
            return sideMargin + hoursSinceDayStart / (dayHours - todayAtLocation) * (width - 2 * sideMargin)
        }
        val hourToX = (width - 2 * sideMargin) / minimalHoursToFillScreen
        val hoursLeft = dayHours - todayAtLocation
        val dayX = hourToX * hoursLeft
        var todayEndX = sideMargin + dayX
        todayEndX = max(todayEndX, minTodayEndX)
        val tomorrowStartX: Float
        val dx: Float
        // Tomorrow starts after today's end, both margins and the gap, and is measured in hours
        // past today's remaining hours at the 24-hour scale.
        if (localMs >= tomorrowStart && isTomorrowVisible) {
            val tomorrowFactor = findTomorrowHourToXFactor()
            tomorrowStartX = todayEndX + 2 * sideMargin + tomorrowGapWidth
            dx = (hoursSinceDayStart - hoursLeft) * tomorrowFactor
        } else {
            // Otherwise, including tomorrow times while tomorrow is hidden, the today formula
            // continues past todayEndX.
            tomorrowStartX = when {
                isTomorrowVisible -> todayEndX - dayX
                else -> width - sideMargin - dayX
            }
            dx = hoursSinceDayStart * hourToX
        }
        val resultX = tomorrowStartX + dx
        return resultX
    }

    /**
     * A full invalidation of the bar also fully invalidates its three layers; the cursor is not
     * included.
     */
    override fun invalidateAll() {
        weatherLayer.invalidateAll()
        temperatureLayer.invalidateAll()
        timeLayer.invalidateAll()
        super.invalidateAll()
    }

    fun isTomorrowVisible(): Boolean {
        return isTomorrowVisible
    }

    /**
     * Mirrors x across the bar's width only when supportsRtl is on and the locale is
     * right-to-left; updateCursor passes getXForTime results through it.
     */
    fun rtl(x: Float): Float {
        return (if (supportsRtl && Localizer.isRightToLeft) width - x else x)
    }

    /**
     * Focus is forwarded to the cursor, and the time labels and key listener follow it; setting
     * the same value does nothing.
     */
    override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
            if (super.isFocused == value) return
            super.isFocused = value
            cursor.isFocused = value
            timeLayer.invalidate()
            updateFocusKeyListener()
        }

    fun setLight(value: Int) {
        if (light == value.toFloat()) return
        light = value.toFloat()
        updateColor()
    }

    /**
     * The skin goes to index 0 of content, beneath everything already there; doLayout sizes it to
     * the bar.
     */
    fun setSkin(skin: DisplayObject?) {
        if (this.skin === skin) return
        if (this.skin != null) {
            content.removeChild(this.skin!!)
        }
        this.skin = skin
        if (skin != null) {
            content.addChildAt(skin, 0)
        }
    }

    /**
     * Changes which mapping branches apply at a day boundary, so everything is invalidated.
     */
    fun setTomrrowVisible(value: Boolean) {
        if (this.isTomorrowVisible == value) return
        isTomorrowVisible = value
        invalidateAll()
    }

    companion object {
        /**
         * Time step of a key press without modifiers, in ms
         */
        private const val KEY_PRESS_DELTA_MS = 30 * 60 * 1000L
        /**
         * Step used by onLeft and onRight when any modifier is held.
         */
        private const val KEY_SCROLL_DELTA_MS = 60 * 60 * 1000L
    }
}
