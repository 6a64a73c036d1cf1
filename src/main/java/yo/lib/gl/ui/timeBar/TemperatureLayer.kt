/*
 * Places forecast temperature labels along a time bar. doLayout hides every child text field and
 * resets the name counter. It then runs layoutDay for the current local day and, at a day boundary
 * with tomorrow visible, for the visible part of the next day. layoutDay places the forecast
 * min/max first, then fills the gaps with interpolated temperatures spaced at least minInterval
 * apart. layoutItems turns the items into text fields that are reused by name, and changes to
 * location, unit system or locale invalidate the layer so layout runs again.
 */
package yo.lib.gl.ui.timeBar

import app.core.BuildConfig
import app.core.Logger
import settings.AppSettings.DeviceType
import app.debug2.Localizer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import app.landscape.core.FontStyle
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import units.UnitManager
import app.core.TimeUtils
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.weather.TemperaturePointRange
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.yodata.YoNumber
import kotlin.math.abs
import kotlin.math.floor

class TemperatureLayer(private val timeBar: TimeBar) : UiControl() {

    var fontStyle: FontStyle? = null
    /**
     * Counter behind the names txt_0, txt_1, … shared by both layoutDay passes of one layout;
     * doLayout resets it so existing fields are found again by name instead of being recreated.
     */
    private var txtCount = 0
    /**
     * -1 in right-to-left locales, which flips the half-width centering offset in layoutItems.
     */
    private var directionSign = 1
    /**
     * Scratch number reused for every interpolation in layoutDay.
     */
    private val tempYoNumber = YoNumber()

    init {
        name = "temperatureLayer"
    }

    private val onLocationChange = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // The cast assumes the location's onChange only dispatches DeltaEvent carrying a
            // LocationDelta; any other event type throws here.
            val delta = (value as DeltaEvent).delta as LocationDelta
            if (delta.all || delta.weather != null || delta.info) {
                invalidateAll()
            }
        }
    }

    private val onUnitSystemChange = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Invalidation is posted through threadController instead of running inside the
            // listener.
            threadController.post { invalidateAll() }
        }
    }

    private val onLocaleChange = object : EventListener<Event2?> {
        override fun onEvent(value: Event2?) {
            threadController.post { invalidateAll() }
        }
    }

    /**
     * Returns null when the range is empty or reversed. Inputs are GMT; toLocalTime is applied to
     * the found range and its return value is discarded, so only its effect on that range matters.
     */
    private fun findForecastTemperatureRange(fromGmtMilis: Long, toGmtMilis: Long): TemperaturePointRange? {
        var result: TemperaturePointRange? = null
        val momentModel = timeBar.momentModel
        val timeZone = timeBar.moment.getTimeZone()
        if (fromGmtMilis < toGmtMilis) {
            momentModel.day.apply()
            result = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(fromGmtMilis, toGmtMilis)
            result?.toLocalTime(timeZone)
        }
        return result
    }

    private fun hideAllTextFields() {
        val count = children.size
        for (i in 0 until count) {
            val textField = getChildAt(i) as TextField
            textField.isVisible = false
        }
    }

    /**
     * Creates temperature items for the local day. The forecast min/max are added if appropriate.
     * @param dayStartUtc start of the range
     *
     * @param endUtc end of the range (forecast temperatures are looked up up to this time)
     * Other forecast temperatures are also added where they do not overlap with the found min/max, with each other and with the end point.
     */
    private fun layoutDay(dayStartUtc: Long, endUtc: Long) {
        // Labels need at least 57.5 px per ui scale on phones and 90 otherwise, e.g. scale 2 gives
        // 115 or 180 px.
        val uiScale = requireStage().uiManager.scale
        val timeZone = timeBar.moment.getTimeZone()
        var minInterval = 57.5f * uiScale
        if (!DeviceType.isPhone) minInterval = 90f * uiScale
        // timeZone is in hours, so 5.5 gives 19_800_000 ms; subtracting it turns the local "Utc"
        // times into GMT for forecast lookups.
        val msOffset = (timeZone * 3600_000L).toLong()

        val minMax = findForecastTemperatureRange(dayStartUtc - msOffset, endUtc - msOffset)
        var items = ArrayList<TemperatureItem>()
        if (minMax != null) {
            val minPoint = checkNotNull(minMax.min)
            val maxPoint = checkNotNull(minMax.max)
            var max: TemperatureItem? = null
            val timeMin: Long = minPoint.time
            val timeMax: Long = maxPoint.time
            var min = TemperatureItem(minPoint.number, timeBar.getXForTime(timeMin))
            // Max is only shown when it differs from min and its x lies more than minInterval from
            // min's, so the two labels never overlap.
            if (maxPoint.number != minPoint.number) {
                val x = timeBar.getXForTime(timeMax)
                if (abs(x - min.x) > minInterval) {
                    max = TemperatureItem(maxPoint.number, x)
                    // Swapping keeps the items in time order, which the gap-filling walk below
                    // depends on.
                    if (timeMax < timeMin) {
                        //swap
                        val tmp = min
                        min = max
                        max = tmp
                    }
                }
            }
            items.add(min)
            if (max != null) {
                items.add(max)
            }
        }

        // fill gaps between items
        var minX = 0f
        var maxX: Float
        var testX = timeBar.getXForTime(dayStartUtc)
        val temp = tempYoNumber
        val forecast = timeBar.location.weather.forecast
        val n = items.size
        var i = 0
        var i1 = 0
        // Runs n+1 times: one gap before each min/max item and a final gap up to endUtc. i counts
        // the original items, i1 indexes into the list as it grows.
        while (true) {
            if (testX > minX) minX = testX
            if (i == n) {
                maxX = timeBar.getXForTime(endUtc)
            } else {
                // keep half of the interval free on both sides of the item
                val item = items[i1]
                maxX = item.x
                testX = maxX + minInterval/2
                maxX -= minInterval/2
            }
            // A gap of width w gets floor(w / minInterval) labels, each at the centre of an equal
            // slot; e.g. w 300 and minInterval 115 give 2 labels, at minX+75 and minX+225.
            if (maxX >= minX) {
                val width = maxX - minX
                val q = floor((width / minInterval).toDouble()).toInt()
                for (j in 0 until q) {
                    val distRatio = (j + 0.5f) / q
                    val x = minX + width * distRatio
                    var timeUtc = timeBar.getTimeForX(x)
                    // Clamping keeps the last slot from looking up a time past the end of the
                    // range.
                    if (timeUtc > endUtc) timeUtc = endUtc
                    val timeGmt = timeUtc - msOffset
                    val index = forecast.findForecastPointIndexForGmt(timeGmt)
                    // Slots without a forecast interval get no label.
                    if (index == -1) continue
                    val interval: WeatherInterval = forecast.forecastIntervals[index]
                    temp.setNumber(interval.weather.temperature)
                    val next = interval.next
                    val value = if (next != null) {
                        // Fraction of the way through the interval, e.g. 13:00 in 12:00–15:00
                        // gives 1/3. The temperature is interpolated toward the next interval's
                        // value by that fraction.
                        val position = (timeGmt - interval.start).toFloat() / (interval.end - interval.start)
                        temp.interpolate(next.weather.temperature, position)
                        temp.value
                    } else {
                        interval.weather.temperature.value
                    }
                    val item = TemperatureItem(value, x)
                    // Inserting at i1 puts the new item before the current min/max item, and
                    // incrementing keeps i1 pointing at that item.
                    items.add(i1, item)
                    i1++
                }
            }
            // Steps past the min/max item itself, so the next gap starts after it.
            i1++
            if (i++ == n) break
        }
        layoutItems(items)
    }

    private fun layoutItems(items: ArrayList<TemperatureItem>) {
        val n = items.size
        // Every item takes the next name, including NaN items, which hide their field; names stay
        // consistent with item order.
        for (i in 0 until n) {
            val item = items[i]
            val name = "txt_$txtCount"
            txtCount++
            val textField = requestTxt(name)
            val temperature = item.temperature
            if (temperature.isNaN()) {
                textField.isVisible = false
                continue
            }

            // Non-metric systems get a degree sign appended to the formatted value.
            var text = UnitManager.format("temperature", temperature, false)
            if (!UnitManager.getUnitSystem().isMetric) text += "°"
            textField.setText(text)
            textField.isVisible = true
            textField.color = color
            val x = item.x
            // The label is centred on item.x, and rtl maps the position for right-to-left layout.
            textField.x = timeBar.rtl(x - directionSign * textField.width / 2)
        }
    }

    private fun requestTxt(name: String): TextField {
        var result = getChildByNameOrNull(name) as TextField?
        if (result == null) {
            // fontStyle must be set before the first layout that needs a new field, or
            // checkNotNull throws.
            result = TextFieldFactory.createDefault(checkNotNull(fontStyle))
            result.name = name
            addChild(result)
        }
        return result
    }

    override fun doLayout() {
        directionSign = if (Localizer.rightToLeft) -1 else 1

        // Hiding everything first means fields left over from an earlier layout with more labels
        // stay hidden.
        hideAllTextFields()

        txtCount = 0

        val uiScale = requireStage().uiManager.scale
        val moment = timeBar.moment
        val atDayBoundary = moment.isAtDayBoundary()
        val localDay = moment.getLocalDay()
        // At a day boundary, labels start one hour after the local now; otherwise they start at
        // the local day start. Either way they end one second before the next day.
        val fromUtc = if (atDayBoundary) {
            TimeUtils.localNow(moment.getTimeZone()) + 3600_000
        } else {
            localDay
        }
        val toUtc = localDay + 86_400_000 - 1000
        layoutDay(fromUtc, toUtc)

        if (timeBar.isTomorrowVisible() && atDayBoundary) {
            // The tomorrow pass spans from the next day's start x, minus sideMargin plus 4 px per
            // scale, to width minus sideMargin, converted back to times. It is skipped when that
            // span is empty.
            val fromUtc2 = timeBar.getXForTime(localDay + 86_400_000) - timeBar.sideMargin + 4f * uiScale
            val fromUtc3uc2 = timeBar.getTimeForX(fromUtc2)
            val toUtc2 = width - timeBar.sideMargin
            val toUtc2uc2 = timeBar.getTimeForX(toUtc2)
            if (fromUtc3uc2 < toUtc2uc2) {
                layoutDay(fromUtc3uc2, toUtc2uc2)
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val t = System.currentTimeMillis()
        timeBar.location.onChange.add(onLocationChange)
        UnitManager.onChange.add(onUnitSystemChange)
        Localizer.onChange.add(onLocaleChange)
        // Debug builds log how long the subscriptions took.
        if (BuildConfig.DEBUG) {
            Logger.info("TemperatureLayer, enabled, ms=${System.currentTimeMillis() - t}")
        }
    }

    override fun doStageRemoved() {
        timeBar.location.onChange.remove(onLocationChange)
        UnitManager.onChange.remove(onUnitSystemChange)
        Localizer.onChange.remove(onLocaleChange)
        super.doStageRemoved()
    }

    /**
     * Unchanged colors return early; otherwise every existing label is recolored right away, and
     * labels made later pick the color up in layoutItems.
     */
    override fun setColor(color: Int) {
        if (getColor() == color) return
        super.setColor(color)
        val count = children.size
        for (i in 0 until count) {
            val textField = getChildAt(i) as TextField
            textField.color = color
        }
    }
}
