/*
 * Lays out a phone-sized weather inspector: a fixed header of time, temperature and wind on the
 * main page, followed by a flow of two-column info cells that spill over onto extra swipeable
 * pages. Flow parts are created lazily by string id from a shared registry and cached, while the
 * three header parts are built directly in doInit. doLayout walks the flow order, attaches each
 * part to its page, places it in a left or right cell, and opens a new page when rows run out.
 * Model, unit and locale listeners live between doStageAdded and doStageRemoved, and unit and
 * locale changes are posted to threadController rather than handled inline.
 */
package yo.lib.gl.ui.inspector.phone

import kotlin.math.floor
import kotlin.math.max
import app.debug2.Localizer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayUtil
import app.landscape.core.FontStyle
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.time.CurrentTimeFormat
import units.UnitManager
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.inspector.Inspector
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta

class PhoneInspector(momentModel: MomentModel) : Inspector(momentModel) {
    private lateinit var mainPage: UiControl
    /**
     * Cache holding one part per id, filled by requestPart; only entries whose isAttached is true
     * are updated, re-skinned or detached.
     */
    private val nameToPart = HashMap<String, PhoneInspectorPart>()
    /**
     * Set in doInit to 48 * scale; it is both the wind part height and the y where the first flow
     * row starts on the main page.
     */
    private var headerHeight = 0

    var fontColor = 0xFFFFFF

    private lateinit var timePart: TimePart
    private lateinit var temperaturePart: TemperaturePart
    private lateinit var windPart: WindPart

    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var windFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle

    private val onMomentModelChange = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            // Assumes every change event is a DeltaEvent carrying a MomentModelDelta; anything
            // else fails the cast.
            val delta = (e as DeltaEvent).data as MomentModelDelta
            // A location change also needs provider placement re-evaluated, which totalUpdate
            // does; returning avoids updating the parts twice.
            if (delta.all || delta.location) {
                totalUpdate()
                return
            }
            // delta.all already returned above, so only weather or day changes reach this point.
            if (delta.all || delta.weather || delta.day) {
                updateParts()
            }
        }
    }

    private val onUnitSystemChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Handled later through threadController instead of inside the UnitManager dispatch.
            threadController.post(PhoneInspectorOnUnitSystemChange(this@PhoneInspector))
        }
    }

    private val onLocaleChange = object : EventListener<Event2?> {
        override fun onEvent(e: Event2?) {
            threadController.post(PhoneInspectorOnLocaleChange(this@PhoneInspector))
        }
    }

    private val onSwipeScrollX = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val scrollX = swipeController.scrollX
            reflectScrollX(scrollX)
        }
    }

    private val onSwipeIndexChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The crumb bar is only synced while shown, but onPageChange fires on every index
            // change.
            if (isCrumbBarVisible()) {
                crumbBar.selectedIndex = swipeController.index
            }
            onPageChange.dispatch(null)
        }
    }

    /**
     * Snaps the container to a whole pixel; since left is 0, a scrollX of -123.7 gives x = -124.
     */
    private fun reflectScrollX(scrollX: Float) {
        val left = 0f
        val x = floor((left + scrollX).toDouble()).toFloat()
        scrolledContainer.x = x
    }

    init {
        name = "PhoneInspector"
        // With HEADER_ROW_COUNT 2, the main page gets 2 flow rows (3 when the provider is on it)
        // and later pages get 4.
        flowRowCount = 4
    }

    /**
     * Repeated ids return the same instance, so a part keeps its state across layouts.
     */
    private fun requestPart(id: String): PhoneInspectorPart {
        val existing = nameToPart[id]
        if (existing != null) return existing
        val part = createPart(id)
        nameToPart[id] = part
        return part
    }

    private fun createPart(id: String): PhoneInspectorPart {
        // An id missing from the registry throws IllegalStateException.
        val factory = nameToPartClass[id] ?: error("Required value was null.")
        return factory()
    }

    private fun totalUpdate() {
        // The provider gets a cell on the front page only when the last weather response came from
        // provider "owm".
        isProviderOnFrontPage = momentModel.location.weather.current.lastResponseProviderId == "owm"
        updateParts()
    }

    internal fun updateParts() {
        // Header parts are not in nameToPart, so they are updated explicitly; flow parts are
        // skipped until layout attaches them.
        temperaturePart.update()
        windPart.update()
        for (p in nameToPart.values) {
            if (!p.isAttached) continue
            p.update()
        }
        invalidate()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(onMomentModelChange)
        UnitManager.onChange.remove(onUnitSystemChange)
        Localizer.onChange.remove(onLocaleChange)
        super.doStageRemoved()
    }

    override fun doBeforeChildrenDispose() {
        // The swipe listeners are only added in doInit, so removal and disposal are skipped if it
        // never ran.
        if (isInitialized) {
            swipeController.indexChange.remove(onSwipeIndexChange)
            swipeController.onScrollX.remove(onSwipeScrollX)
            swipeController.dispose()
        }
        // clean up parts
        for (p in nameToPart.values) {
            if (!p.isAttached) continue
            p.detach()
        }
        // Emptying the cache means any later requestPart builds a fresh part.
        nameToPart.clear()
        super.doBeforeChildrenDispose()
    }

    override fun doGetTemperatureTxt(): TextField? {
        // Relies on doInit having created temperaturePart and on its view being a TextField.
        return temperaturePart.view as TextField
    }

    override fun doGetTimeLabel(): TimeLabel? {
        // timePart is lateinit, so callers get null before doInit rather than an exception.
        if (!isInitialized) return null
        return timePart.view as TimeLabel
    }

    @JvmOverloads
    fun createSimpleTextField(text: String = ""): TextField {
        // fontStyle is lateinit and must be assigned before the first call.
        val tf = TextFieldFactory.createDefault(fontStyle)
        tf.color = fontColor
        tf.text = text
        return tf
    }

    override fun doInit() {
        super.doInit()

        swipeController.onScrollX.add(onSwipeScrollX)
        swipeController.indexChange.add(onSwipeIndexChange)
        swipeController.direction = 0
        swipeController.snapMode = 1
        // Layout starts on the first page.
        swipeController.scrollX = 0f

        val stage = requireStage()
        val scale = stage.uiManager.scale

        var control = UiControl()
        control.name = "mainPage"
        mainPage = control
        // For example, scale 2 gives a header height of 96.
        headerHeight = (48 * scale).toInt()
        timePart = TimePart()
        timePart.attach(this, control)

        temperaturePart = TemperaturePart()
        temperaturePart.attach(this, control)

        windPart = WindPart()
        windPart.attach(this, control)

        // This control becomes pages[0], which doLayout reuses as page 0.
        pages.add(control)
        scrolledContainer.addChild(control)
    }

    override fun doLayout() {
        if (stage == null || !isInitialized) return
        val stage = requireStage()
        val ta = DisplayUtil
        val scale = stage.uiManager.scale
        val ins = 4f * scale
        val hgap = 10 * scale
        val width = width
        val swipeScrollPadding = ins
        // For a 12-hour clock at scale 2 the width is 190 + 50 = 240; a 24-hour clock drops the
        // extra 50.
        val timeWidth = 95f * scale + if (CurrentTimeFormat.getCurrentFormat().is24Hour()) 0f else 25f * scale
        val timeHeight = 37 * scale
        ta.setSizeOf(timePart.view, timeWidth, timeHeight)
        timePart.view.x = floor(0.0).toFloat()
        timePart.view.y = floor(swipeScrollPadding.toDouble()).toFloat()

        val temperatureWidth = 82 * scale
        // Centers the view using its current measured width, not temperatureWidth.
        val temperatureX = width / 2f - ta.getWidthOf(temperaturePart.view) / 2
        val temperatureY = swipeScrollPadding - ins
        val parent = temperaturePart.view.parent

        // The temperature view is positioned only while it still sits on the main page.
        if (parent === mainPage) {
            temperaturePart.view.x = floor(temperatureX.toDouble()).toFloat()
            temperaturePart.view.y = floor(temperatureY.toDouble()).toFloat()
        }

        // wind

        val windPart = windPart
        // Each wind half is what remains beside the temperature slot; width 720 at scale 2 gives
        // (720 - 164) / 2 = 278.
        val windPartWidth = (width - temperatureWidth) / 2f
        ta.setSizeOf(windPart.view, windPartWidth, headerHeight.toFloat())
        (this.windPart.view as UiControl).validate()
        val windX = width - ta.getWidthOf(this.windPart.view)
        this.windPart.view.x = floor(windX.toDouble()).toFloat()
        this.windPart.view.y = floor(swipeScrollPadding.toDouble()).toFloat()

        // flow

        var y = headerHeight.toFloat()
        val pageMargin = swipeScrollPadding.toInt()

        var rowCount = flowRowCount - HEADER_ROW_COUNT
        if (isProviderOnFrontPage) rowCount++
        val itemCount = flowItemsModel.size
        var i = 0
        var j = 0
        var k = 0
        var pageNum = 0
        var rowHeight = 0
        var pageHeight = 0f
        var page: UiControl? = null
        // Local row limit for the current page; it starts at the reduced main-page count and is
        // reset to the full property at each page break.
        var flowRowCount = rowCount

        // Fetched up front so the loop can recognize the provider by identity.
        val providerPart = requestPart("provider")
        var isProviderSkipped = false

        while (true) {
            if (i >= itemCount) break
            // on the front page the provider takes the right cell of the last row
            val isProviderSlot = isProviderOnFrontPage && pageNum == 0 && k == flowRowCount - 1 && j == 1
            var partId = flowItemsModel[i]
            var part = requestPart(partId)

            // After the provider has been placed in its reserved slot, its own entry in the flow
            // order is skipped.
            if (!isProviderSlot) {
                if (part === providerPart && isProviderSkipped) {
                    i++
                    continue
                }
            } else {
                // The provider takes this slot and i is decremented so that the item actually read
                // here is placed in the next cell instead of being dropped.
                if (!isProviderSkipped) {
                    isProviderSkipped = true
                    part = providerPart
                    i--
                }
            }

            // Existing pages are reused; a new one is created only when the flow needs more.
            if (pageNum < pages.size) {
                page = pages.get(pageNum)
            } else {
                val c = UiControl()
                c.name = "page"
                scrolledContainer.addChild(c)
                pages.add(c)
                page = c
            }

            if (!part.isAttached) {
                part.attach(this, page)
            }

            val v = part.view

            // Invisible parts occupy no cell, so the next item takes their place.
            if (!v.isVisible) {
                i++
                continue
            }

            // A part whose page changed since the last layout is moved to the current page.
            if (v.parent !== page) {
                v.requireParent().removeChild(v)
                page.addChild(v)
            }

            if (v is UiControl) {
                v.validate()
            }

            // Cell 0 is inset from the left edge; cell 1 is right-aligned with the same inset.
            if (j == 0) {
                v.x = floor(ins.toDouble()).toFloat()
            } else {
                v.x = floor((width - ta.getWidthOf(v) - ins).toDouble()).toFloat()
            }
            v.y = y
            // The row is as tall as its tallest cell.
            rowHeight = max(rowHeight.toFloat(), ta.getHeightOf(v)).toInt()

            j++
            if (j == 2) {
                k++
                pageHeight = y + rowHeight
                y = pageHeight + pageMargin
                j = 0
                rowHeight = 0
            }

            // The page is full and items remain, so a break is needed.
            val isLastRow = k == flowRowCount && i + 1 < itemCount
            var isLastFlowItem = false

            if (i + 1 < itemCount) {
                val nextPartId = flowItemsModel[i + 1]
                // Breaks early when sunRise comes next and fewer than two cells remain; with 4
                // rows, k = 3 and j = 1 leave 8 - 7 = 1 cell, so sunrise starts a new page.
                isLastFlowItem = nextPartId == "sunRise" && flowRowCount*2 - (k*2 + j) < 2;
            }

            if (isLastRow || isLastFlowItem) {
                page.setSize(width, pageHeight)
                page.validate()

                // Pages after the first have no header, so rows start at the margin.
                y = pageMargin.toFloat()
                flowRowCount = this.flowRowCount
                pageNum++
                j = 0
                k = 0
                pageHeight = 0f
            }
            i++
        }

        // The last page's height also counts a half-filled row.
        pageHeight = y + rowHeight
        // page stays null only when there are no flow items at all.
        val lastPage = page ?: error("Required value was null.")
        lastPage.setSize(width, pageHeight)
        lastPage.validate()

        // Drops pages beyond the last used one; i-- then i++ keeps the index in place while the
        // list shrinks.
        i = pageNum + 1
        var n = pages.size
        while (i < n) {
            val c = pages.get(i)
            scrolledContainer.removeChild(c)
            pages.removeAt(i)
            i--
            n--
            i++
        }

        swipeController.pageGap = hgap
        swipeController.viewportWidth = width - ins * 2
        scrolledContainer.invalidate()
        swipeController.setPageCount(pages.size)
        scrolledContainer.validate()
        // Only the main page height drives the inspector height.
        val mainPagePrimaryHeight = pages[0].height

        var fixHeight = (mainPagePrimaryHeight + ins).toInt()

        if (isCrumbBarVisible() && null != crumbBar.parent) {
            crumbBar.count = pages.size
            crumbBar.width = width
            crumbBar.validate()

            val height = crumbBar.height.toInt()
            // The crumb bar overlaps the content by 80% of its height; a 20-pixel bar gets y1 = 16
            // and adds only 4 to fixHeight.
            val y1 = height * 0.8f
            crumbBar.y = fixHeight - y1
            fixHeight += height - y1.toInt()
        } else {
            fixHeight += ins.toInt()
        }

        // Clamps the swipe index after surplus pages are removed.
        if (swipeController.index > pages.size - 1) {
            swipeController.index = pages.size - 1
        }

        if (allowClip) {
            helperRect.x = 0f
            helperRect.y = 0f
            helperRect.width = width.toFloat()
            helperRect.height = fixHeight.toFloat()
            clipRect = helperRect
        }

        ta.setSizeOf(skin, width, fixHeight.toFloat())
        setSizeInternal(width, fixHeight.toFloat(), false)
    }

    override fun doSchemeChange() {
        // Header parts are not in nameToPart, so they are notified explicitly.
        temperaturePart.onSchemeChange()
        windPart.onSchemeChange()

        for (p in nameToPart.values) {
            if (!p.isAttached) continue
            p.onSchemeChange()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(onMomentModelChange)
        UnitManager.onChange.add(onUnitSystemChange)
        Localizer.onChange.add(onLocaleChange)
        // Brings the parts up to date with the current model as soon as the inspector is on stage.
        totalUpdate()
    }

    companion object {
        const val HGAP = 4f
        const val FONT_COLOR = 0xFFFFFF
        /**
         * Shared id-to-factory registry; createPart looks up every flow id here.
         */
        private val nameToPartClass = HashMap<String, () -> PhoneInspectorPart>()

        // rows taken by the header on the main page
        private const val HEADER_ROW_COUNT = 2

        init {
            nameToPartClass["description"] = {DescriptionPart()}
            nameToPartClass["feelsLike"] = FeelsLikePartFactory
            nameToPartClass["pressure"] = PressurePartFactory
            nameToPartClass["humidity"] = HumidityPartFactory
            nameToPartClass["landscape/share/water"] = WaterPartFactory
            nameToPartClass["uvIndex"] = UvIndexPartFactory
            nameToPartClass["visibility"] = VisibilityPartFactory
            nameToPartClass["dewPoint"] = DewPointPartFactory
            nameToPartClass["updateTime"] = UpdateTimePartFactory
            nameToPartClass["provider"] = {ProviderPart()}
            nameToPartClass["sunRise"] = {SunrisePart()}
            nameToPartClass["sunSet"] = {SunsetPart()}
            nameToPartClass["dayLength"] = {DayLengthPart()}
            nameToPartClass["moonPhase"] = MoonPhasePartFactory
        }

        /**
         * Sets the flow order; the position of provider matters when it is moved to the front
         * page.
         */
        private val flowItemsModel = arrayOf(
            "description",
            "feelsLike",
            "pressure",
            "landscape/share/water",
            "humidity",
            "uvIndex",
            "visibility",
            "dewPoint",
            "updateTime",
            "provider",
            "sunRise",
            "sunSet",
            "dayLength",
            "moonPhase"
        )
    }
}
