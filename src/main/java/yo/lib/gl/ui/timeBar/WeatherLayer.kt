package yo.lib.gl.ui.timeBar

import app.core.BuildConfig
import app.time.Clock
import app.core.Logger
import app.debug2.Localizer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.SubTextureAnimation
import rs.lib.mp.time.Moment
import app.weather.icon.WeatherIconSprite
import app.core.TimeUtils
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.icon.WeatherIcon
import kotlin.math.floor

/**
 * Weather layer
 * The job is to lay out current and forecast weather icons
 */
class WeatherLayer(private val timeBar: TimeBar) : UiControl() {
    /**
     * Requests a full relayout only when the location change covers everything, the weather or the
     * location info; other deltas are ignored.
     */
    @Suppress("JoinDeclarationAndAssignment")
    private val onLocationChange: EventListener<Event>
    /**
     * Fires when the live moment's weather changes and marks only the live part as invalid.
     */
    @Suppress("JoinDeclarationAndAssignment")
    private val onMomentWeatherChange: EventListener<Event2>

    /**
     * Supplies the sub-textures for the small forecast icons; it is disposed in doDispose.
     */
    private var smallWeatherIconMc: SubTextureAnimation

    /**
     * Supplies the sub-textures for the single large live icon.
     */
    private var largeWeatherIconMc: SubTextureAnimation

    /**
     * Set by invalidateLive and cleared at the start of every doLayout.
     */
    protected var isLiveInvalid = false

    /**
     * Counter that names forecast icons "icon_0", "icon_1" and so on. doLayout resets it to 0, so
     * each pass reuses existing children by name instead of creating new ones.
     */
    private var iconIndex = 0

    /**
     * Created in doStageAdded and disposed in doStageRemoved. layoutDay reads it only when laying
     * out today, and a read before doStageAdded throws.
     */
    private lateinit var liveMomentModel: MomentModel

    /**
     * When true, overlapping icons are not hidden or shifted, and repeated icons are not merged.
     */
    private var debugShowAllIcons = false

    init {
        name = "weatherLayer"
        smallWeatherIconMc = SubTextureAnimation(CoreStage.instance.uiAtlas.getRegions("weather_icons"))
        largeWeatherIconMc = SubTextureAnimation(CoreStage.instance.uiAtlas.getRegions("weather_icons_large"))

        onLocationChange = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                // The cast assumes every location event is a DeltaEvent carrying a LocationDelta;
                // any other event type throws here.
                val delta = (value as DeltaEvent).delta as LocationDelta
                if (delta.all || delta.weather != null || delta.info) {
                    invalidateAll()
                }
            }
        }
        onMomentWeatherChange = object : EventListener<Event2> {
            override fun onEvent(value: Event2) {
                invalidateLive()
            }
        }

    }

    /**
     * Fills the gap between lastIcon's right edge and endX with up to four extra forecast icons,
     * each showing the forecast at the time under its x. With xPanic the spacing leaves no gap
     * after the last icon. Example: icon 20 wide and gap w=130 gives n=floor(130/50)=2, spare=90
     * and d=30, so icons start at +30 and +80. With xPanic, d=45 and icons start at +45 and +110,
     * so the last one ends exactly at endX.
     */
    private fun fillForecastIcons(
        lastIcon: WeatherIconSprite?,
        endX: Float,
        xPanic: Boolean = false
    ) {
        if (lastIcon == null) return
        if (endX.isNaN()) {
            Logger.severe("endX is NaN")
            return
        }
        val scale: Float = requireStage().uiManager.getScale()
        val timeZone = timeBar.moment.getTimeZone()
        // The icon width is reduced by the margin on both sides so neighbouring icons may touch
        // slightly.
        val margin = 2 * scale
        val iconSameSize = lastIcon.width - margin * 2
        val startX: Float = lastIcon.x + lastIcon.width - margin
        val w: Float = endX - startX
        // Each slot needs 2.5 icon widths, so icons keep at least 1.5 widths of space between
        // them.
        var n = floor((w / (1.5f * iconSameSize + iconSameSize))).toInt()
        if (n > 4) {
            n = 4
        }
        var xSpare: Float = w - iconSameSize * n
        var d: Float = xSpare / (n + 1)
        if (xPanic) {
            d = xSpare / n.toFloat()
        }
        val firstX: Float = startX + d
        val forecast = timeBar.location.weather.forecast

        for (i in 0 until n) {
            val x: Float = i * (iconSameSize + d) + firstX
            // Bar x maps to local time, and subtracting the zone offset in hours gives GMT for the
            // forecast lookup. Where no interval covers that time, no icon is requested.
            val time: Long = timeBar.getTimeForX(x) - (3600000L * timeZone).toLong()
            val interval = forecast.findForecastIntervalForGmt(time)
            if (interval != null) {
                val isNight = timeBar.location.isNightAtGmt(time)
                val iconPanic = requestForecastIcon()
                iconPanic.setWeather(interval.weather, isNight)
                iconPanic.x = x
                iconPanic.y = lastIcon.y
            }
        }
    }

    /**
     * Lays out one day: an optional live icon, then one icon per forecast interval from dayStart
     * to dayEnd. Overlaps are resolved by importance, repeats are merged, gaps are filled by
     * fillForecastIcons, and the result is mirrored for right-to-left locales.
     */
    private fun layoutDay(dayStart: Long, dayEnd: Long) {
        val scale: Float = requireStage().uiManager.getScale()
        val now = System.currentTimeMillis()
        // doLayout may call this twice, once for today and once for tomorrow. Remembering the
        // first index here lets the right-to-left pass touch only the icons placed in this call.
        val firstIconIndex = iconIndex
        val moment: Moment = timeBar.moment
        val timeZone = moment.getTimeZone()
        val startOfDay: Long = TimeUtils.startOfDay(dayStart)
        val gmtStartOfLocalDay: Long = TimeUtils.startOfLocalDay(timeZone)
        // A day counts as today only when the moment is at a day boundary and dayStart falls on the
        // moment's local day. Only then is the live icon drawn.
        val isToday = moment.isAtDayBoundary() && TimeUtils.startOfDay(dayStart) == moment.getLocalDay()
        val gmtEndOfLocalDay: Long = startOfDay + 86400000L
        val tEndOfLocalDay: Long = gmtEndOfLocalDay - 1000L // a second before the end of the day
        // A time one second before midnight keeps clamped icons inside today's span on the bar.
        val endOfDayTx: Float = timeBar.getXForTime(tEndOfLocalDay)
        val margin = 0f
        var liveIcon: WeatherIconSprite? = null
        var liveX = Float.NaN
        if (isToday) {
            liveIcon = requestLiveIcon()
            val isNight = liveMomentModel.isNight()
            liveIcon.setWeather(liveMomentModel.weather, isNight)
            liveX = timeBar.getXForTime(gmtStartOfLocalDay)
            // The live icon is centred 2*scale to the left of the x for gmtStartOfLocalDay.
            liveIcon.x = liveX - 2 * scale - liveIcon.width / 2
            liveIcon.y = 0f
        }
        val forecast = timeBar.location.weather.forecast
        val list = forecast.forecastIntervals
        // For today, the lookup starts half an hour ahead of now; otherwise it starts at the GMT
        // start of the day.
        var startIndex = if (isToday) {
            // half an hour ahead of now
            val gmt: Long = TimeUtils.nowGmt() + 1800000L
            forecast.findForecastPointIndexForGmt(gmt)
        }
        else {
            forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(startOfDay, timeZone))
        }
        var endIndex = forecast.findForecastPointIndexForGmt(TimeUtils.localToGmt(dayEnd, timeZone))
        // If only one end is found, the range is extended to the first or last interval. For
        // example, start -1 and end 5 become 0..5. If neither is found, nothing is laid out.
        if (startIndex == -1 && endIndex != -1) {
            startIndex = 0
        } else if (startIndex != -1 && endIndex == -1) {
            endIndex = list.size - 1
        }
        if (startIndex == -1) return
        var lastLastIcon: WeatherIconSprite? = null
        var lastIcon: WeatherIconSprite? = null
        var lastIconAnchored = false
        var i = startIndex
        while (i < endIndex + 1) {
            val fi = list[i]
            // Shifts the GMT bounds of the interval by the zone offset into the bar's local time.
            val offset: Long = (3600000L * timeZone).toLong()
            var t: Long = fi.start + offset
            if (isToday && t >= gmtEndOfLocalDay) {
                t = tEndOfLocalDay
            }
            val startX: Float = timeBar.getXForTime(t)
            var t1: Long = fi.end + offset
            if (isToday && t1 >= gmtEndOfLocalDay) {
                t1 = tEndOfLocalDay
            }
            val endX: Float = timeBar.getXForTime(t1)
            // Icon x is the icon centre; it is clamped to the side margin so intervals starting
            // off-screen still show.
            var x = if (startX < timeBar.sideMargin) timeBar.sideMargin else startX // cut out of sight part
            val isNight: Boolean = timeBar.location.isNightAtGmt(fi.start)
            val icon = requestForecastIcon()
            icon.setWeather(fi.weather, isNight)
            // Compares the new icon with the last committed icon (lastLastIcon). lastIcon is the
            // pending candidate, and lastIconAnchored records whether that candidate was shifted
            // to sit against its neighbour.
            val sameType = lastLastIcon != null && icon.currentIconId == lastLastIcon.currentIconId
            // If the forecast icon would start before the live icon's right edge plus half its own
            // width, it is hidden when it repeats the live icon. Otherwise it moves to half an
            // hour after the day start, and an important icon pushes the live icon left while an
            // unimportant one is placed right after it.
            if (isToday && !liveX.isNaN()) {
                checkNotNull(liveIcon)
                val liveRight: Float = liveIcon.x + liveIcon.width + icon.width / 2f
                if (x < liveRight) {
                    if (liveIcon.currentIconId == icon.currentIconId) {
                        // don't want repetition
                        icon.isVisible = false
                    } else {
                        x = timeBar.getXForTime(gmtStartOfLocalDay + 1800000L)
                        if (WeatherIcon.INSTANCE.getImportanceIndex(icon.currentIconId) != 0) {
                            // keep the live icon left of the forecast icon
                            val liveMaxRight: Float = x - icon.width / 2f + 4 * scale
                            if (liveIcon.x + liveIcon.width > liveMaxRight) {
                                liveIcon.x = liveMaxRight - liveIcon.width
                            }
                        } else {
                            x = liveRight
                        }
                    }
                }
            }
            // Icons running past the end of the day plus the side margin are hidden.
            if (icon.width + x > endOfDayTx + timeBar.sideMargin) {
                // end is cut off
                icon.isVisible = false
            }

            // Converts the centre to a left edge and truncates it to a whole pixel.
            icon.x = (x - icon.width / 2).toInt().toFloat()
            icon.y = (2 * scale).toInt().toFloat()

            // test the overlap
            val overlapIcon = if (lastIcon == null) lastLastIcon else lastIcon
            val xOverlap: Float = if (overlapIcon != null) {
                overlapIcon.x + overlapIcon.width - margin - (icon.x + margin)
            } else {
                0f
            }
            val committedIcon: WeatherIconSprite?
            if (xOverlap > 0f && !debugShowAllIcons) {
                // overlap happened
                checkNotNull(overlapIcon)

                // evaluate icon importance
                val importance: Int = WeatherIcon.INSTANCE.getImportanceIndex(icon.currentIconId)
                val lastImportance: Int = WeatherIcon.INSTANCE.getImportanceIndex(overlapIcon.currentIconId)
                // A larger importance index wins: the overlapped icon is hidden and the new one
                // becomes pending.
                if (lastImportance < importance) {
                    // last is less important

                    // eliminate
                    overlapIcon.isVisible = false
                    committedIcon = lastIcon
                    lastIcon = icon
                    lastIconAnchored = false
                } else if (!(xOverlap > (icon.width - 2 * margin) / 2) || !lastIconAnchored || lastImportance > importance) {
                    // move the icon next to the previous one and anchor it
                    icon.x = overlapIcon.x + overlapIcon.width - 2 * margin
                    committedIcon = lastIcon
                    lastIcon = icon
                    lastIconAnchored = true
                } else if (sameType) {
                    // hide same type icon
                    icon.isVisible = false
                    if (lastIcon != null) {
                        committedIcon = null
                    } else {
                        committedIcon = null
                        lastIcon = null
                        lastIconAnchored = false
                    }
                } else if (lastIcon != null) {
                    // eliminate
                    lastIcon.isVisible = false
                    if (icon.x + margin < overlapIcon.x + margin) {
                        icon.x = overlapIcon.x - margin
                        committedIcon = lastIcon
                        lastIcon = icon
                    } else {
                        committedIcon = lastIcon
                        lastIcon = icon
                        lastIconAnchored = false
                    }
                } else {
                    committedIcon = lastIcon
                    lastIcon = icon
                    lastIconAnchored = false
                }
            } else {
                committedIcon = lastIcon
                lastIcon = icon
                lastIconAnchored = false
            }
            // A visible icon leaving the pending slot is committed: the gap before it is filled
            // and it becomes the new lastLastIcon.
            if (committedIcon != null && committedIcon.isVisible) {
                fillForecastIcons(lastLastIcon, committedIcon.x + margin)
                lastLastIcon = committedIcon
            }
            // A pending icon equal to the committed one is merged into it. The committed icon
            // keeps the higher precipitation probability, and the pending one is hidden.
            if (lastLastIcon != null && lastIcon != null && lastIcon.isVisible && lastLastIcon.currentIconId == lastIcon.currentIconId && !debugShowAllIcons) {
                // merge the repeated icon into the previous one, keeping the higher level
                val lastLastLevel: Float = lastLastIcon.getPrecipitationProbability()
                val lastLevel: Float = lastIcon.getPrecipitationProbability()
                if (!lastLevel.isNaN() && !lastLastLevel.isNaN() && lastLevel > lastLastLevel) {
                    lastLastIcon.setPrecipitationProbability(lastLevel)
                }
                lastIcon.isVisible = false
                lastIcon = null
                lastIconAnchored = false
            }
            // After the last interval, the gaps up to the pending icon and then up to the
            // interval's end are filled, with the last gap packed tightly by xPanic.
            if (i == endIndex && lastLastIcon != null) {
                if (lastIcon != null && lastIcon.isVisible) {
                    fillForecastIcons(lastLastIcon, lastIcon.x + margin)
                    fillForecastIcons(lastIcon, endX, true)
                } else {
                    fillForecastIcons(lastLastIcon, endX, true)
                }
            }
            i += 1
        }

        // fit to right to left layout
        val isRightToLeft = Localizer.rightToLeft
        val n: Int = children.size
        for (j in 0 until n) {
            val child = children[j] as WeatherIconSprite
            // For right-to-left locales, visible icons placed by this call are mirrored across
            // the layer width after layout.
            val placedHere = if (child.name == "icon_live") isToday
                else (child.name?.removePrefix("icon_")?.toIntOrNull() ?: -1) >= firstIconIndex
            // Mirroring uses the layer width, so it must run after every icon of this call is
            // placed.
            if (child.isVisible && isRightToLeft && placedHere) {
                child.x = width - child.x - child.width
            }
        }


        // In debug builds, logs how long this layout took.
        var dt: Long
        if (BuildConfig.DEBUG) {
            dt = Clock.currentTimeMillis() - now
            Logger.info("WeatherLayer.doLayout() ms=$dt")
        }
    }

    /**
     * Reuses the child named "icon_live" or creates it from the large textures; it is drawn fully
     * opaque.
     */
    private fun requestLiveIcon(): WeatherIconSprite {
        name = "icon_live"
        var result = getChildByNameOrNull("icon_live") as WeatherIconSprite?
        if (result == null) {
            result = WeatherIconSprite(largeWeatherIconMc.subTextures)
            result.name = "icon_live"
            addChild(result)
        }
        result.alpha = 1.0f
        return result
    }

    /**
     * Each call takes the next counter name and reuses a child with that name if one exists. It
     * marks the icon visible with alpha 0.9, so icons not requested in a pass stay hidden.
     */
    private fun requestForecastIcon(): WeatherIconSprite {
        val iconName = "icon_$iconIndex"
        name = iconName
        iconIndex++
        var result = getChildByNameOrNull(iconName) as WeatherIconSprite?
        if (result == null) {
            result = WeatherIconSprite(smallWeatherIconMc.subTextures)
            result.name = iconName
            addChild(result)
        }
        result.isVisible = true
        result.alpha = 0.9f
        return result
    }

    override fun doDispose() {
        smallWeatherIconMc.dispose()
        largeWeatherIconMc.dispose()
    }

    /**
     * Hides every icon first, so only icons requested in this pass are shown, and restarts naming
     * at icon_0. Today is laid out from startOfLocalDay and any other day from its local day
     * start. Tomorrow is added only for today when the time bar shows it, up to the time at the
     * layer's right edge.
     */
    override fun doLayout() {
        val moment = timeBar.moment
        val isToday = moment.isAtDayBoundary()
        isLiveInvalid = false
        val scale = requireStage().uiManager.getScale()
        val tDay: Long = moment.getLocalDay()
        val n: Int = children.size
        for (i in 0 until n) {
            (children[i] as WeatherIconSprite).isVisible = false
        }

        height = (25 * scale)

        iconIndex = 0
        val gmtStartOfLocalDay: Long = if (isToday) {
            TimeUtils.startOfLocalDay(moment.getTimeZone())
        }
        else {
            tDay
        }
        // always layout the day
        layoutDay(gmtStartOfLocalDay, tDay + 86400000L)

        if (timeBar.isTomorrowVisible() && isToday) {
            layoutDay(
                tDay + 86400000L, timeBar.getTimeForX(
                    width
                )
            )
        }
    }

    /**
     * Subscribes to location changes and creates and enables the live moment model before
     * invalidateAll, so a layout triggered by invalidation finds the model ready.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        timeBar.location.onChange.add(onLocationChange)

        liveMomentModel = MomentModel(timeBar.location, "WeatherLayer")
        liveMomentModel.weather.onChange.add(onMomentWeatherChange)
        liveMomentModel.setEnabled(true)
        invalidateAll()
    }

    /**
     * Removes both listeners before disposing the live model, in reverse order to doStageAdded.
     */
    override fun doStageRemoved() {
        timeBar.location.onChange.remove(onLocationChange)
        liveMomentModel.weather.onChange.remove(onMomentWeatherChange)
        liveMomentModel.dispose()
        super.doStageRemoved()
    }

    /**
     * Flags only the live part as stale and schedules a layout; doLayout clears the flag.
     */
    fun invalidateLive() {
        isLiveInvalid = true
        invalidate()
    }
}
