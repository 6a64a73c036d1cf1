/*
 * Loads current and forecast weather for a location, then splits the radar timeline into as many
 * cells as fit the screen width and gives each cell the icon of its most severe forecast
 * precipitation. loadWeather starts a composite task of two parallel weather loads, and the task's
 * finish signal reaches onLoadFinished through the companion's handleTaskFinished. On success,
 * prepareCellsData builds the cells and applyCellsToBar hands them to the bar. Later weather
 * change events rebuild the cells, but only while no task is pending and loading is true.
 * location, weatherCellsBar and overlayController must be assigned before loadWeather runs; reset
 * undoes the listener and callbacks.
 */
package weather.cells

import android.content.res.Configuration
import math.FloatMath
import app.holder.ValueBox
import app.prompt.Log2
import app.compat.DeviceUtils
import app.compat.DisplayUtil
import app.core.BuildConfig
import app.core.CrashReporter
import app.prompt.SystemContext
import app.radar.tile.TileOverlayController
import app.radar.tile.TimeMoment
import app.state.WeatherCell
import timeline.TimeRange
import timeline.TimeRangeList
import app.weather.WeatherIconBinder
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DelayTask
import yo.app.R
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.radar.view.WeatherCellsBar

class WeatherCellsController {
    /**
     * When true, the action button's margin and width come off the available width, and
     * computeCellLayout may add gaps between cells.
     */
    var hasActionButton: Boolean = false
    var onLoadStart: (()->Unit)? = null
    var onLoadFailed: (()->Unit)? = null
    lateinit var weatherCellsBar: WeatherCellsBar
    lateinit var overlayController: TileOverlayController
    lateinit var location: Location
    private var disposed = false
    /**
     * Non-null while a load is running; onWeatherChange ignores changes until onLoadFinished
     * clears it on success.
     */
    private var loadTask: CompositeTask? = null
    /**
     * Becomes true only after the first successful load has pushed cells to the bar, and it gates
     * onWeatherChange.
     */
    val loading = ValueBox(false)
    /**
     * Replaced whole by prepareCellsData rather than edited in place.
     */
    private var weatherCells = ArrayList<WeatherCell>()
    private val iconPicker = WeatherIconPicker()

    /**
     * Splits the 0..1 timeline into equal ranges between consecutive moments: 5 moments give step
     * 0.25 and ranges 0–0.25, 0.25–0.5 and so on. With fewer than two moments, the loop never runs
     * and the list is empty.
     */
    private fun createTimeRanges(timeMoments: List<TimeMoment>): List<TimeRange> {
        val timeRanges = ArrayList<TimeRange>()
        val step = 1f / (timeMoments.size - 1)
        for (i in 0..timeMoments.size - 2) {
            val tr = TimeRange()
            tr.startValue = timeMoments[i]
            tr.endValue = timeMoments[i + 1]
            tr.rangeStart = i * step
            tr.rangeEnd = tr.rangeStart + step
            timeRanges.add(tr)
        }
        return timeRanges
    }

    /**
     * The finish listeners are removed before cancel, so any finish signal raised by the cancel
     * has no handler.
     */
    private fun cancelLoadTask() {
        loadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            loadTask = null
        }
    }

    /**
     * The location's weather fills in after its load has finished (the cache update is posted to
     * the location's thread), so the cells shown are computed again on each change.
     */
    private val onWeatherChange = EventListener<Event2> {
        if (loadTask != null || disposed || loading.value != true) return@EventListener
        prepareCellsData()
        applyCellsToBar()
    }

    private fun applyCellsToBar() {
        weatherCellsBar.setWeatherCells(weatherCells)
    }

    /**
     * Returns null, not an empty list, when no range overlaps; prepareCellsData wraps the result
     * in checkNotNull, so a cell outside every range throws.
     */
    private fun collectRanges(from: Float, to: Float, ranges: List<TimeRange>): TimeRangeList? {
        var result: TimeRangeList? = null
        for (r in ranges) {
            if (!r.overlaps(from, to)) continue
            if (result == null) result = TimeRangeList()
            result.add(r)
        }

        return result
    }

    /**
     * For example, 1200 px available with a stride of 120 gives 10 cells.
     */
    private fun getCellCount(): Int {
        val layout = computeCellLayout()
        val availableWidth = getAvailableWidthForCells()
        return FloatMath.floorToInt(availableWidth / layout.stride)
    }

    private class CellLayout(private val cellWidth: Float, private val gap: Float) {
        val stride: Float get() = cellWidth + gap
        val cellGap: Float get() = gap
    }

    /**
     * The cell width is a tenth of the content width, so the ten-cell case fills it. Example: cell
     * 100 and available 1200 give a gap of (1200-1000)/10 = 20, and 0.2 ≤ 0.3 keeps it. Available
     * 1500 gives a gap of 50, which fails the 0.3 test and falls to the fixed-gap branch.
     */
    private fun computeCellLayout(): CellLayout {
        val cellWidthPx = getScreenContentWidth() / 10f

        if (!hasActionButton) return CellLayout(cellWidthPx, 0f)

        val availableWidth = getAvailableWidthForCells()
        if (availableWidth / cellWidthPx <= 10f) return CellLayout(cellWidthPx, 0f)

        val gapPx = (availableWidth - cellWidthPx * 10f) / 10f
        if (gapPx / cellWidthPx <= 0.3f) return CellLayout(cellWidthPx, gapPx)

        // Fixed 20% gap, show as many cells as fit
        val fixedGapPx = cellWidthPx * 0.2f
        val stride = cellWidthPx + fixedGapPx
        val cellCount = FloatMath.floorToInt(availableWidth / stride)
        // Spreads the leftover width over the cells. With 1500 available, a stride of 120 gives 12
        // cells with 60 left, so each gap becomes 20 + 5 = 25, and 12 × 125 = 1500.
        val xf = availableWidth % stride / cellCount

        return CellLayout(cellWidthPx, fixedGapPx + xf)
    }

    /**
     * Uses the shorter screen side, so the cell width stays the same in both orientations; it
     * subtracts 9.5 dp and 16 dp of margin on each side.
     */
    private fun getScreenContentWidth(): Float {
        val context = SystemContext.getInstance().context
        val min = minOf(DeviceUtils.getUsableWidth(context), DeviceUtils.getUsableHeight(context))
        val chartMargins = 2 * (DisplayUtil.dpToPx(context, 9.5f) + DisplayUtil.dpToPx(context, 16f))
        return min - chartMargins
    }

    private fun getAvailableWidthForCells(): Float {
        val context = SystemContext.getInstance().context
        val screenWidth = DeviceUtils.getUsableWidth(context).toFloat()
        // In landscape the navigation bar height is taken off the width.
        val width = if (DeviceUtils.getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth - DeviceUtils.getNavigationBarHeight(context).toFloat()
        } else screenWidth
        val actionButtonWidth = if (hasActionButton) {
            width - context.resources.getDimensionPixelSize(R.dimen.action_button_left_margin) -
                    DisplayUtil.dpToPx(context, 48f)
        } else width

        val chartMargins = 2 * (DisplayUtil.dpToPx(context, 9.5f) + DisplayUtil.dpToPx(context, 16f))
        return actionButtonWidth - chartMargins
    }


    /**
     * On success, loadTask is cleared before the cells are built. loading flips to true only after
     * the bar has cells, which lets onWeatherChange rebuild from then on.
     */
    private fun onLoadFinished(task: CompositeTask) {
        val success = task.isSuccess()
        if (!success) {
            onLoadFailed?.invoke()
            return
        }
        loadTask = null
        Log2.log("YoRadar::WeatherCellsController", "preparing data finished: success=%b", success)
        if (disposed) return
        prepareCellsData()
        applyCellsToBar()
        loading.value = true
    }

    /**
     * Keeps the first interval with the highest precipitation priority, so ties go to the earlier
     * interval; an empty list gives null.
     */
    private fun pickWorstInterval(list: List<WeatherInterval>): WeatherInterval? {
        if (list.isEmpty()) return null
        var worst: WeatherInterval? = list[0]
        for (item in list) {
            val interval = checkNotNull(item)
            val precipPriority = Cwf.getPrecipPriority(interval.weather.sky.precipitation.mode)
            if (precipPriority > Cwf.getPrecipPriority(worst!!.weather.sky.precipitation.mode)) {
                worst = interval
            }
        }
        return worst
    }

    private fun pickIconResource(weather: MomentWeather): Int {
        var resId = WeatherIconBinder.iconResourceBase() + iconPicker.pickForDayTime(weather, false)
        // This one colour icon is swapped for its plain large counterpart.
        if (resId == R.drawable.weather_icons_color_large_15) resId = R.drawable.weather_icons_large_15
        return resId
    }

    /**
     * Maps each cell's fractional span onto epoch milliseconds through the overlapping time
     * ranges, then takes the worst forecast interval inside that span. It throws if no moment is
     * marked now.
     */
    private fun prepareCellsData() {
        val timeMoments = overlayController.getMoments()
        val started = System.currentTimeMillis()
        val cellCount = getCellCount()
        val cells = ArrayList<WeatherCell>(cellCount)
        val iconWidth = 1f / cellCount
        val nowMoment = checkNotNull(timeMoments.firstOrNull { it.isNow })
        val location = location
        val currentWeather = location.weather.current
        val forecastWeather = location.weather.forecast
        val timeRanges = createTimeRanges(timeMoments)
        Log2.log("YoRadar::WeatherCellsController", "prepareWeatherCellsData: cellCount=" + cellCount + ", iconWidth=" + iconWidth + ", timeRanges=" + timeRanges.size)

        for (i in 0..cellCount - 1) {
            val cellStart = i * iconWidth
            var cellEnd = cellStart + iconWidth

            // i × iconWidth + iconWidth may not land exactly on 1f; with 7 cells, 6/7 + 1/7 can
            // differ from 1f by rounding. Forcing 1f makes the last cell reach the end of the
            // timeline.
            if (i == cellCount - 1 && cellEnd != 1f) {
                Log2.log("YoRadar::WeatherCellsController", "prepareWeatherCellsData: setting cellEnd to 1.0 instead of $cellEnd")
                cellEnd = 1f
            }

            val ranges = checkNotNull(collectRanges(cellStart, cellEnd, timeRanges))
            val startEpoch = ranges.valueAt(cellStart)
            val endEpoch = ranges.valueAt(cellEnd)
            // -1 means the end lies in no collected range. Strict builds throw; otherwise the
            // early return skips the final assignment, so the previous weatherCells stay in place.
            if (endEpoch == -1L) {
                if (BuildConfig.strictChecks) {
                    throw IllegalStateException("Range sequences does NOT contain value")
                } else {
                    return
                }
            }

            val currentMillis = nowMoment.millis
            // The span is half-open, so a moment exactly on a boundary counts as now only for the
            // later cell.
            val isNow = startEpoch <= currentMillis && currentMillis < endEpoch
            val forecastIntervals = checkNotNull(forecastWeather.findForecastIntervals(startEpoch, endEpoch))
            val worstInterval = pickWorstInterval(forecastIntervals)
            val cell = if (worstInterval != null) {
                val weather = worstInterval.weather
                val iconResource = pickIconResource(weather)
                WeatherCell(iconResource)
            } else WeatherCell(0)

            cell.active = isNow
            // The current-weather icon replaces the forecast icon when current weather exists and
            // its precipitation mode is set, unless the forecast's priority is strictly higher.
            // Null precipitation modes are only reported to the crash reporter and never change
            // the icon.
            if (isNow) {
                val precipMode = currentWeather.weather.sky.precipitation.mode
                val forecastPrecipMode = worstInterval?.weather?.sky?.precipitation?.mode
                var needUpdate = false
                if (currentWeather.weather.have) {
                    // Use the current weather icon unless the forecast has more severe precipitation
                    if ((precipMode != null) && (forecastPrecipMode == null) ) {
                        needUpdate = true
                    }
                    if ((precipMode != null) && (Cwf.getPrecipPriority(forecastPrecipMode) <= Cwf.getPrecipPriority(precipMode))) {
                        needUpdate = true
                    }
                    if (precipMode == null) {
                        CrashReporter.ErrorReporter.log("currentWeather", currentWeather.toString())
                        CrashReporter.recordException(IllegalStateException("Current precip mode is null"))
                    }
                    if (worstInterval != null && forecastPrecipMode == null) {
                        CrashReporter.ErrorReporter.log("forecastInterval", worstInterval.toString())
                        CrashReporter.recordException(IllegalStateException("Forecast precip mode is null"))
                    }
                }
                if (needUpdate) {
                    cell.iconId = pickIconResource(currentWeather.weather)
                }
            }

            cells.add(cell)
        }

        // Verbose builds log only whether any cell is non-empty.
        if (BuildConfig.verboseLogs) {
            var nonEmpty : WeatherCell? = null
            for (cell in cells) {
                if (!cell.isZero()) {
                    nonEmpty = cell
                    break
                }
            }
            Log2.info("YoRadar::WeatherCellsController", "prepareWeatherCellsData: nonEmpty=" + (nonEmpty != null))
        }

        this.weatherCells = cells
        Log2.info("YoRadar::WeatherCellsController", "prepareWeatherCellsData: finished in " + (System.currentTimeMillis() - started) + " ms")
    }

    /**
     * Leaves weatherCells and the bar untouched. The isInitialized check allows reset before any
     * location was assigned.
     */
    fun reset() {
        cancelLoadTask()
        if (this::location.isInitialized) location.weather.onChange.removeListener(onWeatherChange)
        onLoadFailed = null
        onLoadStart = null
        loading.clear()
    }

    fun loadWeather() {
        Log2.log("YoRadar::WeatherCellsController", "loadWeather: %s", location.id)

        onLoadStart?.invoke()

        val currentWeather = location.weather.current
        val forecastWeather = location.weather.forecast
        currentWeather.setMainProviderId("foreca-nowcasting")
        forecastWeather.setMainProviderId("foreca")
        location.apply()
        // The hasListener check keeps repeated calls from registering onWeatherChange twice.
        if (!location.weather.onChange.hasListener(onWeatherChange)) location.weather.onChange.addListener(onWeatherChange)

        val loadTask = CompositeTask()
        var request = currentWeather.createRequest()
        // Both weather loads run in parallel; the delay task, when enabled, runs after them.
        loadTask.add(WeatherLoadTask(request), true, "parallel")

        request = forecastWeather.createRequest()
        loadTask.add(WeatherLoadTask(request), true, "parallel")

        if (BuildConfig.artificialDelay) {
            loadTask.add(DelayTask(3000), false, "successive")
        }
        // The finish signal goes through the companion function to onLoadFinished.
        loadTask.onFinishSignal.add(EventListener<Event2> { handleTaskFinished(this, loadTask) })
        this.loadTask = loadTask;
        loadTask.start()
    }

    /**
     * The bar's cell width is the full stride, cell plus gap, and its spacing is the gap; both are
     * truncated to whole pixels.
     */
    fun applyLayoutToBar(weatherCellsBar: WeatherCellsBar) {
        val layout = computeCellLayout()
        weatherCellsBar.setCellWidth(layout.stride.toInt())
        weatherCellsBar.cellSpacing = layout.cellGap.toInt()
    }

    companion object {
        private fun handleTaskFinished(weatherCellsController: WeatherCellsController, task: CompositeTask) {
            weatherCellsController.onLoadFinished(task)
        }
    }
}
