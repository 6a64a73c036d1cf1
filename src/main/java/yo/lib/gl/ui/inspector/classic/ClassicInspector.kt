/*
 * Builds a swipeable, paged weather panel: a temperature line heads the first page, then named
 * info lines are laid out in rows and spill onto further pages. Lines are created by reflection
 * from a name registry and cached, so each name keeps one instance until disposal. doInit must run
 * before doLayout. Moment-model, unit and locale events call updateParts, which refreshes attached
 * lines and invalidates. The next doLayout then moves views between pages, trims unused pages and
 * resizes the swipe controller, crumb bar, clip rect and skin.
 */
package yo.lib.gl.ui.inspector.classic

import app.debug2.Localizer
import app.landscape.core.FontStyle
import app.landscape.core.TextField
import app.layout2.RowLayout
import app.core.CrashReporter
import app.prompt.DisplayFlags
import app.check.Assertions
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayUtil
import units.UnitManager
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.inspector.Inspector
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta

class ClassicInspector(momentModel: MomentModel) : Inspector(momentModel) {
    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    var fontColor = FONT_COLOR
    /**
     * doLayout centers this line above the temperature only when it is non-null.
     */
    private var locationPart: TabletInspectorLine? = null
    private lateinit var temperaturePart: TemperatureLine
    /**
     * Cache of created lines keyed by item name; filled by requestPart and emptied in
     * doBeforeChildrenDispose.
     */
    private val nameToPart = HashMap<String, TabletInspectorLine>()
    /**
     * First page: it holds the temperature line and receives the first flow items, so doLayout
     * must never drop it.
     */
    private lateinit var mainPage: UiControl

    init {
        name = "inspector"
        // Total rows per page; subtracting HEADER_ROW_COUNT gives the flow rows left on the first
        // page. TV gets one extra row.
        flowRowCount = 6
        if (DisplayFlags.isTv) flowRowCount = 7
    }

    /**
     * An unregistered name fails at the !! lookup; reflection's checked exceptions are rethrown
     * unchecked.
     */
    private fun createPart(name: String): TabletInspectorLine {
        val c = nameToPartClass[name]!!
        try {
            val part: TabletInspectorLine = c.newInstance()
            return part
        } catch (e: InstantiationException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }

    }

    /**
     * Applies the swipe controller's offset to the container, floored to a whole pixel.
     */
    private fun reflectScrollX(x: Float) {
        scrolledContainer.setX(kotlin.math.floor(x.toDouble()).toFloat())
    }

    /**
     * Layout calls this on every pass, so lines are created once per name and then reused.
     */
    private fun requestPart(name: String): TabletInspectorLine {
        var part = nameToPart[name]
        if (part == null) {
            part = createPart(name)
            nameToPart.put(name, part)
        }
        return part
    }

    /**
     * Recomputes whether the provider line is forced onto the first page by comparing the last
     * weather response's provider id with a fixed id, then refreshes all lines.
     */
    private fun totalUpdate() {
        isProviderOnFrontPage = Assertions.isEqual(momentModel.location.weather.current.lastResponseProviderId, "owm")
        updateParts()
    }

    /**
     * Temperature is refreshed unconditionally, other lines only while attached; invalidate then
     * schedules doLayout so changed sizes and visibility are laid out again.
     */
    fun updateParts() {
        temperaturePart.update()
        for (v in nameToPart.entries) {
            val part = v.value
            if (part.isAttached) {
                part.update()
            }
        }
        invalidate()
    }

    /**
     * Swipe listeners are only added in doInit, so they are removed only if init ran; attached
     * lines are detached and the cache cleared before the base class disposes children.
     */
    override fun doBeforeChildrenDispose() {
        if (isInitialized) {
            swipeController.indexChange.remove(this.onSwipeIndexChange)
            swipeController.onScrollX.remove(this.onSwipeScrollX)
            swipeController.dispose()
        }
        for (v in nameToPart.entries) {
            val part = v.value
            if (part.isAttached) {
                part.detach()
            }
        }
        nameToPart.clear()
        super.doBeforeChildrenDispose()
    }

    /**
     * Casts the temperature view to TextField and throws if it is any other type.
     */
    override fun doGetTemperatureTxt(): TextField? {
        return temperaturePart.view as TextField
    }

    /**
     * Registers the main page as pages[0] with the temperature line on it; doLayout relies on that
     * page existing and being first.
     */
    override fun doInit() {
        super.doInit()
        val stage = requireStage()
        val uiScale = stage.uiManager.getScale()
        (scrolledContainer.getLayout() as RowLayout).setPadding(GAP * uiScale)
        swipeController.onScrollX.add(this.onSwipeScrollX)
        swipeController.indexChange.add(this.onSwipeIndexChange)
        swipeController.snapMode = 1
        swipeController.scrollX = 0f
        mainPage = UiControl()
        temperaturePart = TemperatureLine()
        temperaturePart.attach(this, mainPage)
        pages.add(mainPage)
        val scrolledContainer = scrolledContainer
        scrolledContainer.addChild(mainPage)
        // Width is fixed: WIDTH 275 at UI scale 2 gives 550.
        width = WIDTH * uiScale
        scrolledContainer.setMinHeight(100f * uiScale)
    }

    override fun doLayout() {
        // Returns early because temperaturePart and the swipe setup do not exist before doInit.
        if (!isInitialized) {
            // if things has not been initialized
            return
        }
        val uiScale = requireStage().uiManager.getScale()
        var y: Float

        val hgap = HGAP * uiScale
        val gap = 25 * uiScale
        // Content width inside the padding on both sides, e.g. 275 - 2 * 8 = 259 at scale 1.
        val w = width - GAP * 2 * uiScale
        y = 0f
        val gap4 = (HGAP * uiScale).toInt()

        if (locationPart != null) {
            val locationView = locationPart!!.view
            locationView.setX(w / 2 - DisplayUtil.getWidthOf(locationView) / 2)
            locationView.setY(y)
            y += DisplayUtil.getHeightOf(locationView) + gap4
        }

        val temperatureTxt = temperaturePart.view
        // The temperature view is positioned only while it sits on the main page; it is centered
        // and shifted up by HGAP scaled.
        if (temperatureTxt.parent === mainPage) {
            temperatureTxt.setX(kotlin.math.floor((w / 2 - DisplayUtil.getWidthOf(temperatureTxt) / 2).toDouble()).toFloat())
            temperatureTxt.setY(kotlin.math.floor((y + (-HGAP * uiScale)).toDouble()).toFloat())
        }
        // Flow lines start directly below the temperature view, whatever its parent.
        y = temperatureTxt.y + DisplayUtil.getHeightOf(temperatureTxt)

        // Example: 6 - 2 gives maxRows 4, so the first page takes rows 0..4 (five lines); with the
        // provider on the front page it takes rows 0..5.
        var maxRows = flowRowCount - HEADER_ROW_COUNT
        if (isProviderOnFrontPage) maxRows++

        val providerPart = requestPart("provider")
        // TV uses its shorter item list.
        val itemsModel2 = if (DisplayFlags.isTv) myTvItems else myFlowItemsModel
        var partName: String
        var row = 0
        var page = 0
        var max = 0f
        var pageContainer: UiControl? = null

        var providerIncluded = false

        var i = 0
        while (i < itemsModel2.size) {
            // True only at the last row of the first page, where the provider line is forced in.
            val isProvider = isProviderOnFrontPage && (page == 0 && row == maxRows)
            var part: TabletInspectorLine

            partName = itemsModel2.get(i)
            part = requestPart(partName)
            if (!isProvider) {
                if (part == providerPart) {
                    // the provider part is skipped once it has been inserted
                    if (providerIncluded) {
                        i++
                        continue
                    }
                }
            } else {
                // insert provider part for broken row, the current item is placed on the next pass
                if (!providerIncluded) {
                    i--
                    part = providerPart
                    providerIncluded = true
                }
            }

            // Reuses an existing page container, or creates and appends one when the flow runs
            // past the known pages.
            if (page < pages.size) {
                pageContainer = pages[page]
            } else {
                pageContainer = UiControl()
                scrolledContainer.addChild(pageContainer)
                pages.add(pageContainer)
            }

            // A line is attached to the page that is current when it is first seen; later passes
            // move its view if its page has changed.
            if (!part.isAttached) {
                part.attach(this, pageContainer)
            }

            val view = part.view
            // Hidden lines are skipped without taking a row, so a line without data leaves no gap.
            if (!view.isVisible) {
                i++
                continue
            }
            val parent = view.parent ?: throw RuntimeException("view.parent is null, view=" + view + ", part=" + part + ", attached=" + part.isAttached)

            // Moves the view when a layout change has shifted its line to another page.
            if (parent != pageContainer) {
                parent.removeChild(view)
                pageContainer.addChild(view)
            }
            if (view is UiControl) view.validate()
            // Left-to-right lines sit hgap from the left edge; right-to-left lines are
            // right-aligned hgap inside w.
            if (!Localizer.rightToLeft) {
                view.setX(kotlin.math.floor(hgap.toDouble()).toFloat())
            } else {
                view.setX(kotlin.math.floor((w - DisplayUtil.getWidthOf(view) - hgap).toDouble()).toFloat())
            }
            view.setY(y)
            // Height is truncated to whole pixels, and a negative height counts as zero.
            val bottom = y + kotlin.math.max(0f, DisplayUtil.getHeightOf(view)).toInt()
            val next = bottom + gap4
            max = kotlin.math.max(max, next)

            // Breaks the page after row index maxRows, and only if items remain, so no trailing
            // empty page is made. Later pages start at gap4 and allow rows 0..flowRowCount.
            if (row == maxRows && i + 1 < itemsModel2.size) {
                pageContainer.setSize(w, bottom)
                pageContainer.validate()
                row = 0
                y = gap4.toFloat()
                maxRows = flowRowCount
                page++
            } else {
                y = next
                row++
            }
            i++
        }
        // The last page is sized to the largest next-row position seen across all pages, not only
        // its own rows.
        pageContainer!!.setSize(w, max)
        pageContainer.validate()

        // Drops pages beyond the last one used, e.g. after lines became hidden; losing the main
        // page here is reported but not prevented.
        var pageIndex = page + 1
        var pageCount = pages.size
        while (pageIndex < pageCount) {
            val pageUi = pages[pageIndex]
            scrolledContainer.removeChild(pageUi)
            if (mainPage === pageUi) {
                CrashReporter.report(IllegalStateException("main page removed"))
            }
            pages.removeAt(pageIndex)
            pageCount--
        }
        // Swipe controller and row spacing follow the final page count and content width.
        swipeController.setPageCount(pages.size)
        swipeController.pageGap = gap
        swipeController.viewportWidth = w
        (scrolledContainer.getLayout() as RowLayout).setSpacing(gap)
        scrolledContainer.invalidate()
        scrolledContainer.validate()
        // Total height is the scrolled container's height plus the crumb bar's height when the bar
        // is shown and parented.
        var h = scrolledContainer.height.toInt()
        if (this.isCrumbBarVisible() && crumbBar.parent != null) {
            crumbBar.count = pages.size
            crumbBar.y = scrolledContainer.height
            crumbBar.width = width
            crumbBar.validate()
            h += crumbBar.height.toInt()
        }
        // Clamps the current page index when the page count has shrunk.
        if (swipeController.index > pages.size - 1) {
            swipeController.index = pages.size - 1
        }
        // When clipping is enabled, the clip rect covers the full width and computed height.
        if (allowClip) {
            helperRect.setX(0f)
            helperRect.setY(0f)
            helperRect.setWidth(width)
            helperRect.setHeight(h.toFloat())
            setClipRect(helperRect)
        }
        DisplayUtil.setSizeOf(skin, width, h.toFloat())
        setSizeInternal(width, h.toFloat(), false)
    }

    /**
     * Forwards scheme changes to the temperature line and every attached line.
     */
    override fun doSchemeChange() {
        temperaturePart.onSchemeChange()
        for (v in nameToPart.entries) {
            val part = v.value
            if (part.isAttached) {
                part.onSchemeChange()
            }
        }
    }

    /**
     * Subscribes to the same three sources that doStageRemoved unsubscribes from, then fills the
     * lines at once.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(this.onMomentModelChange)
        UnitManager.onChange.add(this.onUnitSystemChange)
        Localizer.onChange.add(this.onLocaleChange)
        totalUpdate()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(this.onMomentModelChange)
        UnitManager.onChange.remove(this.onUnitSystemChange)
        Localizer.onChange.remove(this.onLocaleChange)
        super.doStageRemoved()
    }

    override fun invalidate() {
        super.invalidate()
        if (isInitialized) scrolledContainer.invalidate()
    }

    override fun doGetTimeLabel(): TimeLabel? {
        return null
    }

    /**
     * A location change needs the provider placement recomputed; weather or day changes only
     * refresh line contents.
     */
    private val onMomentModelChange = EventListener<Event2> { e ->
        var dtime = (e as DeltaEvent).delta as MomentModelDelta
        if (dtime.all || dtime.location != null) {
            totalUpdate()
        } else if (dtime.all || dtime.weather || dtime.day) {
            updateParts()
        }
    }

    /**
     * Unit and locale changes are posted to the thread controller instead of updating inside the
     * event handler.
     */
    private val onUnitSystemChange = EventListener<Event> {
        getThreadController().post { updateParts() }
    }
    private val onLocaleChange = EventListener<Event2?> {
        getThreadController().post { updateParts() }
    }
    private val onSwipeScrollX = EventListener<Any?> {
        reflectScrollX(swipeController.scrollX)
    }

    /**
     * Keeps the crumb bar's selection on the current page and notifies onPageChange listeners.
     */
    private val onSwipeIndexChange = EventListener<Any?> {
        if (this.isCrumbBarVisible()) {
            crumbBar.selectedIndex = swipeController.index
        }
        onPageChange.dispatch(null)
    }

    companion object {

        /**
         * Maps item names to line classes for createPart; every name used by the item lists and
         * requestPart must be registered here.
         */
        private val nameToPartClass = HashMap<String, Class<out TabletInspectorLine>>()
        const val WIDTH = 275f
        const val GAP = 8f
        const val HGAP = 4f
        private const val HEADER_ROW_COUNT = 2
        const val FONT_COLOR = 0xffffff
        const val FONT_NAME = "medium"

        /**
         * Display order of the flow lines; "provider" is skipped here when it has already been
         * forced onto the first page.
         */
        private val myFlowItemsModel = arrayOf("description", "wind", "feelsLike", "pressure", "landscape/share/water", "humidity", "uvIndex", "visibility", "dewPoint", "updateTime", "provider", "sunRiseSet", "dayLength", "moonPhase")
        private val myTvItems = arrayOf("description", "wind", "feelsLike", "landscape/share/water", "pressure", "humidity", "forecastProvider")

        init {
            nameToPartClass.put("location", LocationLine::class.java)
            nameToPartClass.put("wind", WindLine::class.java)
            nameToPartClass.put("description", DescriptionLine::class.java)
            nameToPartClass.put("feelsLike", FeelsLikeLine::class.java)
            nameToPartClass.put("pressure", PressureLine::class.java)
            nameToPartClass.put("humidity", HumidityLine::class.java)
            nameToPartClass.put("landscape/share/water", WaterLine::class.java)
            nameToPartClass.put("uvIndex", UvIndexLine::class.java)
            nameToPartClass.put("visibility", VisibilityLine::class.java)
            nameToPartClass.put("dewPoint", DewPointLine::class.java)
            nameToPartClass.put("updateTime", UpdateTimeLine::class.java)
            nameToPartClass.put("provider", ProviderLine::class.java)
            nameToPartClass.put("sunRiseSet", SunRiseSetLine::class.java)
            nameToPartClass.put("dayLength", DayLengthLine::class.java)
            nameToPartClass.put("moonPhase", MoonPhaseLine::class.java)
            nameToPartClass.put("forecastProvider", ForecastProviderLine::class.java)
        }
    }
}
