/*
 * Shows a horizontally swipeable row of day tiles for a location's forecast, and keeps one tile
 * selected to match the panel's moment. Location, unit, locale, scheme and date-change events call
 * update(), which refreshes todayDate and the forecast day count and invalidates the panel.
 * doLayout then sizes the cells, and updateContent fills the tile container from a reusable cache.
 * The SwipeController scrolls the inner container through onSwipeScrollX, which also hides tiles
 * that are off screen. Listeners are added in doInit and doStageAdded and removed in doDispose and
 * doStageRemoved, and key handling is active only while the panel or one of its tiles has focus.
 */
package yo.lib.gl.ui.forecastPanel

import app.core.BuildConfig
import settings.AppSettings.DeviceType
import app.debug2.Localizer
import app.layout2.RowLayout
import rs.lib.mp.color.HslColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.SwipeController
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SubTextureAnimation
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.LayoutContainer
import app.time.IdleTimer
import app.core.TimeUtils
import units.UnitManager
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import kotlin.math.floor

class ForecastPanel(location: Location) : UiControl() {

    lateinit var timeBar: UiControl
    var showSideFields: Boolean = true
    var minCellWidth: Float = 150f
    @JvmField
    var topMargin: Int = 0
    @JvmField
    var sideMargin: Int = 0
    /**
     * Innermost holder of the tile row and the side fields; it moves with scrolledContainer, whose
     * x follows the swipe position.
     */
    private val content: DisplayObjectContainer
    val tileContainer: UiControl
    var location: Location = location

    var background = 0xffffff
    var backgroundAlpha = 0.5f

    @JvmField
    var tempHsl = HslColor()

    private val contentContainer: DisplayObjectContainer
    private val scrolledContainer: DisplayObjectContainer

    private var selectionUnderline: Sprite? = null
    private var leftField: Sprite? = null
    private var rightField: Sprite? = null
    private var dayOutline: DayOutline? = null

    private var isAutoSwipeToSelection = false

    var isFixedWidth = false


    private var _isTileFocused = false
    private var _isRoundTop = false
    private var _isFocusKeyListened = false

    /**
     * Width of one day cell as computed in doLayout; tile widths are rounded from it in
     * updateContent.
     */
    private var cellWidth = 0f
    /**
     * Number of tiles laid out, which is either the forecast day count or the number of cells that
     * fit the width.
     */
    private var dayCount = 0
    private var forecastDayCount = 0
    /**
     * Sum of cellWidth over all tiles, used as the x of the right side field in left-to-right
     * layout.
     */
    private var tilesWidth = 0f
    /**
     * Position of the selected tile within the row, or -1 when the moment's day falls outside the
     * row.
     */
    private var selectedDayIndex = -1
    private lateinit var swipeController:SwipeController
    /**
     * Number of whole cells that fit the panel width, passed to the swipe controller as its page
     * size.
     */
    private var pageCellCount = 0

    /**
     * Tiles from this index on (within the forecast days) are marked as limited, -1 means no limit.
     */
    private var limitedDayCount = -1

    val moment = Moment()

    /**
     * Tiles are kept here even after dropTiles removes them from the container, so updateContent
     * reattaches them instead of creating new ones.
     */
    private val dayTilesCache = ArrayList<UiControl>()

    private lateinit var liveDateChangeTimer: IdleTimer

    @JvmField
    var todayDate: Long = 0


    var selectedTile: DayTile? = null
        private set

    /**
     * Handles left and right key presses while the panel or one of its tiles is focused.
     */
    private val onKey = EventListener<Any?> {
        val e = it as RsKeyEvent
        val keyCode = e.keyCode
        // Only key down (action 0) is handled; 21 and 22 are the left and right key codes,
        // consumed so no other listener reacts to them.
        if (e.action == 0) {
            when (keyCode) {
                21 -> {
                    onLeft(e)
                    e.consumed = true
                }
                22 -> {
                    onRight()
                    e.consumed = true
                }
            }
        }
    }

    private val onSwipeScrollX = EventListener<Any?> {
        reflectScrollX(swipeController.scrollX)
    }

    private val onSwipeIndexChange = ForecastPanelOnSwipeIndexChange()

    /**
     *  Change of unit system.
     */
    private val onUnitSystemChange = EventListener<Event> {
        threadController.execute(ForecastPanelOnUnitSystemChange(this))
    }

    /**
     * Locale (language) has changed.
     */
    private val onLocaleChange = EventListener<Event2?> {
        threadController.post(ForecastPanelOnLocaleChange(this))
    }

    /**
     * Debug mode GMT offset changed.
     */
    private val onDebugGmtChange = EventListener<Any> {
        threadController.post(ForecastPanelOnDebugGmtChange(this))
    }

    /**
     * Listen for location, location info and weather forecast changes.
     */
    private val onLocationChange = EventListener<Event2> {
        // The listener only receives DeltaEvents carrying a LocationDelta; any other event type
        // would fail the cast.
        val event = it as DeltaEvent
        val locationDelta = event.delta as LocationDelta
        val weatherDelta = locationDelta.weather
        // Skip the rebuild unless the whole location, its info, or the weather as a whole or its
        // forecast changed; a null weather delta with no location-level change is ignored.
        if (!locationDelta.all && !locationDelta.info && (weatherDelta == null || !weatherDelta.all && !weatherDelta.forecast)) {
            return@EventListener
        }
        update()
    }

    private val onMomentChange = EventListener<Event2> {
        updateSelection()
    }

    /**
     * Fires shortly after the local date changes.
     */
    private val onLiveDateChangeTick = EventListener<Event2> {
        update()
    }

    /**
     * React on UI scheme change.
     */
    private val onSchemeChange = EventListener<Any?> {
        updateColor()
    }

    @JvmField
    var smallWeatherIconMc: SubTextureAnimation = SubTextureAnimation(CoreStage.instance.uiAtlas.getRegions("weather_icon"))

    init {
        name = "ForecastPanel"
        setInteractive(true)
        isFocusable = true

        contentContainer = DisplayObjectContainer()
        addChild(contentContainer)

        scrolledContainer = DisplayObjectContainer()
        contentContainer.addChild(scrolledContainer)

        content = DisplayObjectContainer()
        content.name = "content"
        scrolledContainer.addChild(content)

        val tileContainerLayout = RowLayout()
        tileContainerLayout.reversed = true
        tileContainerLayout.setSpacing(0f)
        val layoutContainer = LayoutContainer(tileContainerLayout)
        layoutContainer.skipInvisible = false
        tileContainer = layoutContainer
        tileContainer.name = "tileContainer"
        content.addChild(tileContainer)
    }

    /**
     * Side field sprite used to shade the area beside the tiles; its height is replaced with the
     * tile container height when it is created in updateContent.
     */
    private fun createMargin() = Sprite().apply { setSize(sideMargin.toFloat(), 40f) }

    /**
     * Removes all tiles from the tile container.
     */
    internal fun dropTiles() {
        // Removes from the end, so the indices of the children still waiting to be removed stay
        // valid.
        val tileContainer = tileContainer
        while (tileContainer.children.size!=0) {
            tileContainer.removeChild(tileContainer.getChildAt(tileContainer.children.size - 1))
        }
    }

    private fun findForecastDayCount() = location.weather.forecast.findForecastDayCount()

    /**
     * Returns the time until one second past the next local midnight. For example, at 23:59:00 the
     * start of the day plus 86400000 is midnight, and adding 1000 gives a delay of 61000 ms.
     */
    private fun findNextDateDelayMs(now: Long): Long {
        return TimeUtils.startOfDay(now) + 86400000L + 1000 - now
    }

    /**
     * Counts whole days from todayDate to the moment's local time. With 7 tiles, a moment 2 days
     * ahead gives 2, and one 9 days ahead, or any day before today, gives -1.
     */
    private fun findSelectedDayIndex(): Int {
        val timeZone = moment.getCurrentLocalTime()
        val index = TimeUtils.deltaDays(timeZone, todayDate)
        var result = -1
        if (index in 0..(dayCount - 1)) {
            result = index.toInt()
        }
        return result
    }

    /**
     * In left-to-right layout the left field ends at x 0 and the right field starts where the
     * tiles end. In right-to-left layout both fields are placed relative to tileContainer.x, which
     * doLayout sets to the panel width.
     */
    private fun layoutMargins() {
        val isRtl = Localizer.rightToLeft
        val leftField = leftField
        if (leftField != null) {
            var x = floor(-leftField.width).toFloat()
            if (isRtl) {
                x = tileContainer.x - tileContainer.width - floor(leftField.width).toFloat()
            }
            leftField.x = x
            x = floor(tilesWidth).toFloat()
            if (isRtl) {
                x = tileContainer.x
            }
            // rightField is created together with leftField in updateContent, so it is present
            // whenever leftField is.
            checkNotNull(rightField).x = x
        }
    }

    /**
     * Stretches the underline over the selected tile including its padding, then repositions the
     * side fields. While the panel or a tile has focus, it hands focus to the selected tile, or
     * back to the panel when no tile is selected.
     */
    private fun layoutSelection() {
        val tile = selectedTile
        val stage = requireStage()
        val scale = stage.uiManager.scale
        selectionUnderline?.let {
            it.isVisible = tile != null
            if (tile != null) {
                val h = (2 * scale).toInt()
                it.x = tile.x - tile.paddingLeft
                val yShift: Int = h - h
                it.y = yShift.toFloat()
                it.setSize(tile.width + tile.paddingLeft + tile.paddingRight, h.toFloat())
            }
        }
        layoutMargins()
        if (isFocused || _isTileFocused) {
            val tile2 = selectedTile
            if (tile2 != null) {
                tile2.isFocused = true
            } else if (_isTileFocused) {
                isFocused = true
            }
            val outline = dayOutline
            // The outline is refreshed after focus moves so that it follows the newly focused
            // tile.
            outline?.update()
        }
    }

    /**
     * todayT is the start of tomorrow and selectedT is the selected day minus one day. Selected 3
     * days ahead at noon, selectedT falls 2 days ahead and is past todayT, so the moment steps
     * back one day. Selected tomorrow at noon, selectedT is today, so the moment returns to live.
     */
    private fun onLeft(e: RsKeyEvent) {
        val todayT = TimeUtils.startOfDay(TimeUtils.localNow(moment.getTimeZone())) + 86400000L
        val selectedT = moment.getLocalTimeMs() - 86400000L
        if (selectedT > todayT) {
            moment.setLocalDay(selectedT)
            moment.dispatchChanged()
        } else {
            // When the moment is already live and no modifier is held, focus is released from the
            // panel instead of moving the moment, so the left key can leave the row.
            if (moment.isLive() && e.modifiers == 0) {
                val focusSource = checkNotNull(requireStage().uiManager.focusSource)
                focusSource.detach()
                return
            }
            moment.goLive()
        }
    }

    private fun onRight() {
        moment.setLocalDay(moment.getLocalTimeMs() + 86400000L)
        moment.dispatchChanged()
    }

    /**
     * Flooring keeps the scrolled row on whole pixels; visibility is recomputed because the tiles
     * on screen change with each scroll step.
     */
    private fun reflectScrollX(x: Float) {
        scrolledContainer.x = floor(x).toFloat()
        updateTilesVisibility()
    }

    /**
     * Does nothing when no tile is selected or when the swipe controller reports a zero page
     * fraction for the selected index. Otherwise it scrolls to the index shifted by (pageCellCount
     * - 1) times that fraction and clamped to the row. For example, index 5, pageCellCount 4 and
     * fraction 1 give 8, which is clamped to 6 when dayCount is 7.
     */
    private fun revealSelectionFar() {
        val index = selectedDayIndex
        if (index == -1) {
            return
        }
        val swipeController = this.swipeController
        val xf = index.toFloat()
        val pageFraction = swipeController.getPageFraction(xf)
        if (selectedDayIndex == -1) {
            swipeController.snapToNearest()
            return
        } else if (pageFraction == 0f) {
            return
        }
        var safeIndex = (index + (pageCellCount - 1) * pageFraction).toInt()
        if (safeIndex < 0) {
            safeIndex = 0
        }
        if (safeIndex > dayCount - 1) {
            safeIndex = dayCount - 1
        }
        swipeController.scrollToIndex(safeIndex)
    }

    /**
     * A location without an id throws, while one without info is skipped silently. Otherwise the
     * midnight timer restarts, the day data is recomputed, and invalidateAll makes the next
     * doLayout rebuild the tiles.
     */
    private fun update() {
        if (location.id == null) {
            throw RuntimeException("locationId is null")
        }
        if (location.info == null) {
            return
        }
        updateLiveDateChangeTimer()
        todayDate = location.weather.forecast.createTodayDate()
        forecastDayCount = findForecastDayCount()
        invalidateAll()
    }

    private fun updateColor() {
        // The colors come from the stage's UI manager, so nothing can be read before the panel is
        // on a stage.
        if (stage == null) {
            return
        }
        val uiManager = requireStage().uiManager
        val leftField = leftField
        if (leftField != null) {
            leftField.color = uiManager.getColor("darkBackgroundColor")
            leftField.alpha = uiManager.getFloat("darkBackgroundAlpha")
        }
        val rightField = rightField
        if (rightField != null) {
            rightField.color = uiManager.getColor("darkBackgroundColor")
            rightField.alpha = uiManager.getFloat("darkBackgroundAlpha")
        }
        val dayOutline = dayOutline
        dayOutline?.color = uiManager.getColor("focusColor")
    }

    /**
     * Trims surplus tiles, creates the side fields once, and then for each day reuses a container
     * child, a cached tile or a new tile. It sets each tile's width and its day, and finally lays
     * out the margins and the container.
     */
    private fun updateContent() {
        val timeZone = location.requireInfo().timeZone
        var startDate = todayDate
        val dayCount = dayCount
        val tileContainer = tileContainer

        // Surplus tiles are trimmed only for a positive dayCount; when it is 0 the existing
        // children are left in place.
        if (dayCount != -1 && dayCount != 0) {
            while (tileContainer.children.size > dayCount) {
                tileContainer.removeChild(tileContainer.getChildAt(tileContainer.children.size - 1))
            }
        }
        if (leftField == null && showSideFields) {
            leftField = createMargin().also {
                it.name = "leftMargin"
                it.height = tileContainer.height
                content.addChild(it)
            }
            rightField = createMargin().also {
                it.name = "rightMargin"
                it.height = tileContainer.height
                content.addChild(it)
            }
            updateColor()
        }
        var x = 0f
        for (i in 0 until dayCount) {
            val t: DayTile
            if (i < tileContainer.children.size) {
                t = tileContainer.getChildAt(i) as DayTile
            } else {
                if (i < dayTilesCache.size) {
                    t = dayTilesCache[i] as DayTile
                } else {
                    t = DayTile(this)
                    // isToday is set only when a tile is created; because cached tiles keep their
                    // slot index, it stays true for the first tile only.
                    t.isToday = i == 0
                    t.isVisible = false
                    dayTilesCache.add(t)
                }
                tileContainer.addChild(t)
            }

            // Work around for accumulation of fractions.
            val roundedTo = (floor(x + cellWidth) - floor(x)).toInt()
            t.firstTile = i == 0
            t.lastTile = (i == dayCount - 1)
            t.width = roundedTo.toFloat()
            x += cellWidth
            t.height = this.tileContainer.height
            val limitedDayCount = limitedDayCount
            // A tile is marked limited only when a limit is set and the tile lies between the
            // limit and the end of the forecast days; the extra cells past the forecast are never
            // marked.
            t.limitedDay = limitedDayCount != -1 && i >= limitedDayCount && i < forecastDayCount
            val moment = t.moment
            moment.setTimeZone(timeZone)
            moment.setLocalDay(startDate)
            // Each tile's moment is locked to its own day, so it is not driven by the panel's
            // moment.
            moment.setLocalLock(true)
            moment.dispatchChanged()

            t.invalidateContent()
            t.validate()
            startDate += 86400000L
        }
        tilesWidth = x
        layoutMargins()
        tileContainer.invalidate()
        tileContainer.validate()
        updateTilesVisibility()
    }

    /**
     * Adds or removes the stage key listener only when the combined focus state changes, so the
     * listener is never registered twice, and the day outline is shown exactly while listening.
     */
    private fun updateFocusKeyListener() {
        if (stage == null) {
            return
        }
        val t1 = isFocused || _isTileFocused
        if (_isFocusKeyListened == t1) {
            return
        }
        _isFocusKeyListened = t1
        val dayOutline = dayOutline
        dayOutline?.isVisible = t1
        val t2 = t1
        if (t2) {
            val stage = requireStage()
            stage.onKey.add(onKey)
        } else {
            val stage = requireStage()
            stage.onKey.remove(onKey)
        }
    }

    private fun updateLiveDateChangeTimer() {
        liveDateChangeTimer.stop()
        val now = TimeUtils.localNow(moment.getTimeZone())
        val delayMs = findNextDateDelayMs(now)
        liveDateChangeTimer.setDelay(delayMs)
        liveDateChangeTimer.start()
    }

    /**
     * Acts when no tile was selected before or when the index changed. It reads the tile at the
     * new index, which exists because updateContent fills the container up to dayCount. When no
     * tile is found, the index is stored as -1.
     */
    private fun updateSelection() {
        var newIndex = findSelectedDayIndex()
        val oldIndex = selectedDayIndex
        if (oldIndex == -1 || oldIndex != newIndex) {

            var newTile: DayTile? = null
            if (newIndex != -1 && tileContainer.children.size != 0) {
                newTile = tileContainer.getChildAt(newIndex) as DayTile
            }
            val oldTile = selectedTile
            if (oldTile == newTile) {
                return
            }
            oldTile?.selected = false
            if (newTile != null) {
                newTile.selected = true
            } else {
                newIndex = -1
            }
            selectedTile = newTile
            selectedDayIndex = newIndex
            if (newTile != null && isAutoSwipeToSelection) {
                revealSelectionFar()
            }
            layoutSelection()
        }
    }

    /**
     * Tiles being pressed are skipped, so a tile is not hidden while it is held down during a
     * swipe.
     */
    private fun updateTilesVisibility() {
        val tileContainer = tileContainer
        val dayCount = dayCount
        for (i in 0 until dayCount) {
            val tile = tileContainer.getChildAt(i) as DayTile
            if (!tile.isPressed) {
                updateTileVisibility(tile)
            }
        }
    }

    /**
     * Records tile focus, so that the key listener stays active while focus is on a tile rather
     * than on the panel.
     */
    fun afterTileFocused(isTileFocused: Boolean) {
        _isTileFocused = isTileFocused
        updateFocusKeyListener()
    }

    /**
     * The swipe controller and the timer are created in doInit, so they are released only when
     * initialization took place; the global unit, locale and debug listeners are removed in either
     * case.
     */
    override fun doDispose() {
        if (isInitialized) {
            swipeController.indexChange.remove(onSwipeIndexChange)
            swipeController.onScrollX.remove(onSwipeScrollX)
            swipeController.detach()
            swipeController.dispose()
            liveDateChangeTimer.tick.remove(onLiveDateChangeTick)
            liveDateChangeTimer.stop()
        }
        UnitManager.onChange.remove(onUnitSystemChange)
        Localizer.onChange.remove(onLocaleChange)
        val isDebug = BuildConfig.DEBUG
        if (isDebug) {
            TimeUtils.debugGmtChange.remove(onDebugGmtChange)
        }
    }

    /**
     * Sets up a clamped, inertial swipe controller with snap mode 1, subscribes to global changes,
     * and starts a date timer with an initial delay of 1000 ms that update() replaces. Panel
     * height is 48 dp on tablets and 70 dp otherwise; at scale 2 that is 96 or 140 px.
     */
    override fun doInit() {
        val swipeController = SwipeController()
        this.swipeController = swipeController
        swipeController.onScrollX.add(onSwipeScrollX)
        swipeController.indexChange.add(onSwipeIndexChange)
        swipeController.snapMode = 1
        swipeController.isInertiaEnabled = true
        swipeController.isClamped = true
        swipeController.setSideMargin(sideMargin)
        swipeController.attach(this)
        UnitManager.onChange.add(onUnitSystemChange)
        Localizer.onChange.add(onLocaleChange)
        val isDebug = BuildConfig.DEBUG
        if (isDebug) {
            TimeUtils.debugGmtChange.add(onDebugGmtChange)
        }
        liveDateChangeTimer = IdleTimer(1000)
        liveDateChangeTimer.tick.add(onLiveDateChangeTick)
        val scale = requireStage().uiManager.scale
        var h = floor((48 * scale).toDouble()).toFloat()
        if (!DeviceType.isTablet()) {
            h = floor((70 * scale).toDouble()).toFloat()
        }
        height = h
    }

    /**
     * On a size change, minCellWidth is 74 dp on tablets, and 94 dp in portrait or 114 dp in
     * landscape elsewhere. The cells that fit are n = floor((width - minCellWidth / 2) /
     * minCellWidth). For width 800 and minCellWidth 150 this gives n = 4 and cellWidth = 800 / 4.5
     * = 177.8, so half a cell shows past the page edge. With a fixed width or 4 or fewer forecast
     * days, dayCount becomes 4 and each cell 200 wide with no offset.
     */
    override fun doLayout() {
        if (!isVisible) {
            return
        }
        if (stage == null) return
        val stage = requireStage()
        val scale = stage.uiManager.scale
        if (isAllInvalid || isSizeInvalid) {
            minCellWidth = floor((74 * scale).toDouble()).toFloat()
            if (!DeviceType.isTablet()) {
                minCellWidth = if (stage.isPortraitOrientation) floor((94 * scale).toDouble()).toFloat() else floor((114 * scale).toDouble()).toFloat()
            }
            val n = Math.floor(((width - minCellWidth / 2) / minCellWidth).toDouble()).toInt()
            dayCount = forecastDayCount
            cellWidth = width / (n.toFloat() + 0.5f)
            var pageOffset = cellWidth / 2
            if (isFixedWidth || dayCount <= n) {
                dayCount = n
                cellWidth = width / n.toFloat()
                pageOffset = 0f
            }
            var cellCount = n
            if (pageCellCount != cellCount) {
                pageCellCount = cellCount
            }
            tileContainer.height = height.toFloat()
            updateContent()
            tileContainer.validate()
            // The reversed row layout is anchored at the right edge in right-to-left locales.
            val pivotX = if (Localizer.rightToLeft) width else 0f
            tileContainer.x = pivotX
            val swipeController = swipeController
            swipeController.setPageCount(dayCount)
            swipeController.setCellWidth(cellWidth)
            swipeController.pageCellCount = pageCellCount
            swipeController.startOffset = pageOffset
            swipeController.viewportWidth = width
            // The selection is updated before revealSelectionFar because that method reads
            // selectedDayIndex.
            updateSelection()
            revealSelectionFar()
        }
        layoutSelection()

        // The existing hit rectangle is resized in place rather than replaced.
        var rect: Rectangle? = this.hitRect
        if (rect == null) {
            this.hitRect = Rectangle(0f, 0f, width, height)
        } else {
            rect.width = width
            rect.height = height
        }
    }

    /**
     * The day outline is created only once and only on desktop outside the lite build; it stays
     * hidden until focus turns on the key listener.
     */
    override fun doStageAdded() {
        super.doStageAdded()

        if (DeviceType.isDesktop() && !BuildConfig.isLite && dayOutline == null) {
            dayOutline = DayOutline(this)
            dayOutline!!.isVisible = false
            addChild(dayOutline!!)
        }
        val uiManager = requireStage().uiManager
        uiManager.schemeChange.add(onSchemeChange)

        moment.onChange.add(onMomentChange)

        location.onChange.add(onLocationChange)
        // Rebuilds from the current location on every attach, since location changes made while
        // detached were not received.
        update()
        updateFocusKeyListener()
    }

    override fun doStageRemoved() {
        val uiManager = requireStage().uiManager
        uiManager.schemeChange.remove(onSchemeChange)

        moment.onChange.remove(onMomentChange)

        location.onChange.remove(onLocationChange)
        // The flag is reset with the listener, so updateFocusKeyListener adds the listener again
        // after the panel is re-added and focused.
        if (_isFocusKeyListened) {
            requireStage().onKey.remove(onKey)
            _isFocusKeyListened = false
        }
        super.doStageRemoved()
    }

    fun getTimeBarHeight(): Int {
        return timeBar.height.toInt()
    }

    fun isRoundTop(): Boolean {
        return _isRoundTop
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    /**
     * The tapped tile is not used; only the current selection is scrolled into view.
     */
    fun onTileTap(tile: DayTile) {
        revealSelectionFar()
    }

    fun setAutoSwipeToSelection(value: Boolean) {
        if (isAutoSwipeToSelection == value) {
            return
        }
        isAutoSwipeToSelection = value
        if (isAutoSwipeToSelection) {
            revealSelectionFar()
        }
    }

    /**
     * Round-top drawing depends on the tiles, so they are detached and rebuilt from the cache on
     * the next layout.
     */
    fun setRoundTop(value: Boolean) {
        if (_isRoundTop == value) {
            return
        }
        _isRoundTop = value
        invalidateAll()
        dropTiles()
    }

    /**
     * Focusing the panel while a tile is selected gives focus to that tile rather than to the
     * panel itself; unfocusing clears only the panel's own flag.
     */
    override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
            if (super.isFocused == value) return
            if (!value) {
                super.isFocused = false
            } else {
                val t = selectedTile
                if (t != null) {
                    t.isFocused = true
                } else {
                    super.isFocused = true
                }
            }
            updateFocusKeyListener()
            invalidate()
        }

    /**
     * Limited marking is computed in updateContent, so the tiles are detached and laid out again
     * whenever the limit changes.
     */
    fun setLimitedDayCount(limitedDayCount: Int) {
        if (this.limitedDayCount == limitedDayCount) {
            return
        }
        this.limitedDayCount = limitedDayCount
        invalidateAll()
        dropTiles()
    }

    /**
     * doLayout returns early while the panel is hidden, so the data is refreshed when it becomes
     * visible again, as long as it has a parent.
     */
    override fun setVisible(value: Boolean) {
        if (super.isVisible() == value) {
            return
        }
        super.setVisible(value)
        if (parent == null) return
        if (value) {
            update()
        }
    }

    /**
     * A tile is visible when any part of it overlaps the span from 0 to the panel width. In
     * right-to-left layout the panel width is used as the row origin, matching tileContainer.x
     * from doLayout. A tile that becomes visible is validated immediately.
     */
    fun updateTileVisibility(tile: DayTile) {
        var tileX = scrolledContainer.x + this.tileContainer.x + tile.x
        if (Localizer.rightToLeft) {
            tileX = scrolledContainer.x + width + tile.x
        }
        val tileW = tile.width
        var visible = true
        if (tileX + tileW < 0 - 0 || tileX > width - 0) {
            visible = false
        }
        if (tile.isVisible() != visible) {
            tile.setVisible(visible)
            if (visible) {
                tile.validate()
            }
        }
    }

    companion object {
        var STRIPE_VECTOR_HEIGHT: Float = 5f

        var BUTTON_SELECTED_BACKGROUND: Int = 0xFFFFFF
        var BUTTON_SELECTED_BACKGROUND_ALPHA: Float = 0.8f

        var BUTTON_HOVER_BACKGROUND_ALPHA: Float = 0.4f

        var BUTTON_PRESSED_BACKGROUND_ALPHA: Float = 0.5f

        var sHelperRect = Rectangle()
    }

}
