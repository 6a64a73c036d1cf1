/*
 * Turns the time lists of radar and precipitation-forecast layers into ordered `TimeMoment`
 * timelines for a tile player. Each `TimesData` holds time strings in `available` and an index
 * `current`. Every builder marks or starts from that moment, then walks backwards and forwards,
 * keeping only entries whose minutes, seconds and gaps fit a pattern, until a size cap is reached.
 * `getTimeline` sends the four radar layers to `buildCapabilitiesTimeline`, which joins past radar
 * frames with future frames from the 15-minute forecast layer. Precipitation forecasts go through
 * `buildTimeline`, and other layers get null.
 */
package app.radar.tile

import app.core.TimeUtils
import java.time.Duration
import rs.weather.radar.foreca.model.CapabilitiesData
import rs.weather.radar.foreca.model.TimesData
import kotlin.math.max
import kotlin.math.min

object MomentBuilder {
    /**
     * `FORECA_PRECIP_FORECAST` reaches `buildTimeline`'s `else` branch and so uses
     * `buildDefaultTimeline`.
     */
    fun getTimeline(requestApi: RadarLayer, data: CapabilitiesData): List<TimeMoment>? = when (requestApi) {
        RadarLayer.FORECA_NA_RADAR, RadarLayer.FORECA_EU_RADAR, RadarLayer.FORECA_AUSTRALIA_RADAR, RadarLayer.FORECA_JAPAN_RADAR -> buildCapabilitiesTimeline(
            requestApi, data
        )

        RadarLayer.FORECA_PRECIP_FORECAST, RadarLayer.FORECA_PRECIP_FORECAST_15MIN -> buildTimeline(
            requestApi,
            checkNotNull(checkNotNull(data.getImageData(requestApi.getImageKey())).times)
        )

        else -> null
    }

    @JvmStatic
    fun buildTimeline(requestApi: RadarLayer, data: TimesData): List<TimeMoment> = when (requestApi) {
        RadarLayer.FORECA_PRECIP_FORECAST_15MIN -> buildPrecipTimeline(requestApi, data)
        RadarLayer.FORECA_JAPAN_RADAR -> buildJapanTimeline(requestApi, data)
        RadarLayer.FORECA_AUSTRALIA_RADAR, RadarLayer.FORECA_EU_RADAR, RadarLayer.FORECA_NA_RADAR -> buildRadarTimeline(
            requestApi, data
        )

        else -> buildDefaultTimeline(requestApi, data)
    }

    /**
     * Takes a contiguous window of indices around `current`. For example, with `current` = 5, 20
     * entries and a non-radar layer, `i` = 3 and `end` = min(9, 19) = 9, so indices 3..9 are
     * returned with index 5 marked as now.
     */
    private fun buildDefaultTimeline(requestApi: RadarLayer, data: TimesData): List<TimeMoment> {
        val result = mutableListOf<TimeMoment>()
        val current = data.current
        var i = max(current - 2, 0)
        var offset = 4
        if (requestApi == RadarLayer.FORECA_EU_RADAR || requestApi === RadarLayer.FORECA_NA_RADAR || requestApi === RadarLayer.FORECA_AUSTRALIA_RADAR || requestApi === RadarLayer.FORECA_JAPAN_RADAR) {
            i = max(current - 6, 0)
            offset = 6
        }
        if (i == current && current > 0) i = current - 1

        val available = checkNotNull(data.available)
        val last = current + offset
        var end = min(last, available.size - 1)
        if (i < 0) {
            while (i < 0) {
                offset = offset.shr(1)
                i = current - offset
            }
            end = min(last + (current - i), available.size - 1)
        }
        for (j in i..end) {
            // Unlike the other builders, this one appends "Z" to each time string before parsing.
            val moment = TimeMoment(TimeUtils.parseTime(available[j] + "Z"), requestApi)
            if (j == current) moment.isNow = true
            result.add(moment)
        }
        return result
    }

    /**
     * Starts with the moment at `current`. It then adds up to 12 hourly moments, then moments
     * spaced three hours apart until the list reaches at least 17 entries. The size cap is checked
     * only at the head of each loop.
     */
    private fun buildPrecipTimeline(requestApi: RadarLayer, data: TimesData): List<TimeMoment> {
        val result = mutableListOf<TimeMoment>()

        val available = checkNotNull(data.available)
        var prevTime: Long
        var localTime: Long
        var latestIndex = data.current

        localTime = TimeUtils.parseTime(available[latestIndex])
        val localMoment = TimeMoment(localTime, requestApi, true)
        result.add(localMoment)
        prevTime = localMoment.millis

        // hours
        var i = data.current
        // An entry is kept only if it is later than the first moment, falls on a full hour with
        // zero seconds, and lies under two hours after the entry before it, since `toHours`
        // truncates. `prevTime` advances on every entry, kept or not.
        while (i < available.size - 0 && result.size < 13) {
            localTime = TimeUtils.parseTime(available[i])
            if (localTime > localMoment.millis && Duration.ofMillis(localTime - prevTime)
                    .toHours() <= 1 && TimeUtils.getMinute(localTime) == 0 && TimeUtils.getSecond(localTime) == 0
            ) {
                result.add(TimeMoment(localTime, requestApi))
                latestIndex = i
            }
            prevTime = localTime
            i++
        }

        // The three-hour pass starts at the index of the last hourly moment added.
        var latestDate: TimeMoment = result[result.size - 1]
        prevTime = latestDate.millis
        // time of the last moment added in the 3 hour pass
        var lastAdded = prevTime

        // 3 hours
        i = latestIndex
        while (i < available.size - 0 && result.size < 17) {
            localTime = TimeUtils.parseTime(available[i])
            if (TimeUtils.getMinute(localTime) != 0) {
                i++
                continue
            }

            // `toHours` truncates. A gap of 3 to just under 4 hours adds this entry. A larger gap
            // first adds the previous on-hour entry, if it is later than the last added one, and
            // then this one. For example, with 12:00 last added and entries 13:00 then 17:00, both
            // 13:00 and 17:00 are added.
            val duration = Duration.ofMillis(localTime - lastAdded)
            if (duration.toHours() == 3L) {
                result.add(TimeMoment(localTime, requestApi))
                lastAdded = localTime
            } else if (duration.toHours() > 3L) {
                if (prevTime > lastAdded) result.add(TimeMoment(prevTime, requestApi))
                result.add(TimeMoment(localTime, requestApi))
                lastAdded = localTime
            }
            i++
            prevTime = localTime
        }
        return result
    }

    /**
     * The list is capped at 7 moments up to now, built by inserting past half-hour entries at the
     * front, and 10 in total once forward half-hour entries are added.
     */
    private fun buildJapanTimeline(requestApi: RadarLayer, data: TimesData): List<TimeMoment> {
        val result = mutableListOf<TimeMoment>()

        val available = checkNotNull(data.available)
        val current = data.current
        val currentTime = TimeUtils.parseTime(available[current])
        val moment = TimeMoment(currentTime, requestApi)
        moment.isNow = true
        result.add(moment)

        // half-hours-past
        for (i in current - 1 downTo 0) {
            if (result.size >= 7) break
            val localTime = TimeUtils.parseTime(available[i])
            val inMinutesWeWant = TimeUtils.getMinute(localTime) == 0 || TimeUtils.getMinute(localTime) == 30
            if (!inMinutesWeWant || TimeUtils.getSecond(localTime) != 0) continue
            result.add(0, TimeMoment(localTime, requestApi))
        }

        // half-hours ahead, each at most 30 minutes after the previous moment
        var idx = current + 1
        while (idx < available.size && result.size < 10) {
            val localTime = TimeUtils.parseTime(available[idx])
            val inMinutes = TimeUtils.getMinute(localTime) == 0 || TimeUtils.getMinute(localTime) == 30
            // The gap is measured from the last added moment, so entries that fail the minute or
            // second test never move the reference forward.
            if (Duration.ofMillis(localTime - result[result.size - 1].millis).toMinutes() <= 30) {
                if (inMinutes && TimeUtils.getSecond(localTime) == 0) result.add(TimeMoment(localTime, requestApi))
            }
            idx++
        }

        return result
    }

    /**
     * Same past and near-future passes as `buildJapanTimeline`, followed by a third pass of full
     * hours that raises the cap to 17.
     */
    private fun buildRadarTimeline(requestApi: RadarLayer, data: TimesData): List<TimeMoment> {
        val result = mutableListOf<TimeMoment>()

        val available = checkNotNull(data.available)
        val current = data.current
        val currentTime = TimeUtils.parseTime(available[current])
        val moment = TimeMoment(currentTime, requestApi)
        moment.isNow = true
        result.add(moment)

        // half-hours-past
        for (i in current - 1 downTo 0) {
            if (result.size >= 7) break
            val localTime = TimeUtils.parseTime(available[i])
            val inMinutesWeWant = TimeUtils.getMinute(localTime) == 0 || TimeUtils.getMinute(localTime) == 30
            if (!inMinutesWeWant || TimeUtils.getSecond(localTime) != 0) continue
            result.add(0, TimeMoment(localTime, requestApi))
        }

        // half-hours ahead, each at most 30 minutes after the previous moment
        var idx = current + 1
        while (idx < available.size && result.size < 10) {
            val localTime = TimeUtils.parseTime(available[idx])
            val inMinutes = TimeUtils.getMinute(localTime) == 0 || TimeUtils.getMinute(localTime) == 30
            if (Duration.ofMillis(localTime - result[result.size - 1].millis).toMinutes() <= 30) {
                if (inMinutes && TimeUtils.getSecond(localTime) == 0) result.add(TimeMoment(localTime, requestApi))
            }
            idx++
        }

        // full hours further ahead, more than an hour apart
        idx = current + 4
        while (idx < available.size && result.size < 17) {
            val localTime = TimeUtils.parseTime(available[idx])
            val onHour = TimeUtils.getMinute(localTime) == 0
            val spaced = Duration.ofMillis(localTime - result[result.size - 1].millis).toHours() > 1
            if (onHour && spaced && TimeUtils.getSecond(localTime) == 0) result.add(TimeMoment(localTime, requestApi))
            idx++
        }

        return result
    }


    /**
     * Builds from up to 6 past radar frames, the current radar frame, and future frames from the
     * 15-minute precipitation layer, up to 21 moments in all. Future moments carry the sub-layer,
     * not the radar layer.
     */
    private fun buildCapabilitiesTimeline(requestApi: RadarLayer, data: CapabilitiesData): List<TimeMoment> {
        val result = mutableListOf<TimeMoment>()

        val times = checkNotNull(checkNotNull(data.getImageData(requestApi.getImageKey())).times)
        val available = checkNotNull(times.available)

        val currentTime = TimeUtils.parseTime(available[times.current])
        val now = TimeMoment(currentTime, requestApi)
        now.isNow = true
        result.add(now)

        val max = 21
        val maxHourly = 6
        val max15Min = 12
        // half-hours-past
        val hourly: MutableList<TimeMoment> = ArrayList()
        var idx = times.current - 1
        while (idx >= 0 && result.size < max && hourly.size < maxHourly) {
            val localTime = TimeUtils.parseTime(available[idx])
            val inMinutesWeWant = TimeUtils.getMinute(localTime) == 0 || TimeUtils.getMinute(localTime) == 30
            if (!inMinutesWeWant || TimeUtils.getSecond(localTime) != 0) {
                idx--
                continue
            }

            val moment: TimeMoment = TimeMoment(localTime, requestApi)
            result.add(0, moment)
            hourly.add(moment)
            idx--
        }

        // 15min
        val minutely: MutableList<TimeMoment> = ArrayList()
        val subApi = RadarLayer.FORECA_PRECIP_FORECAST_15MIN
        val subTimes = checkNotNull(checkNotNull(data.getImageData(subApi.getImageKey())).times)
        val subAvailable = checkNotNull(subTimes.available)
        idx = subTimes.current + 1
        // last index the 15min pass went through
        var lastIdx = idx
        // Past moments were inserted at the front, so the last element here is still the current
        // radar moment.
        var prevTime = result[result.size - 1].millis
        while (idx < subAvailable.size && result.size < max && minutely.size < max15Min) {
            val localTime = TimeUtils.parseTime(subAvailable[idx])
            val duration = Duration.ofMillis(localTime - prevTime)
            // The scan stops at the first step of 16 minutes or more (truncated), so only an
            // unbroken 15-minute run after now is used. Within that run only entries on the hour
            // are added.
            if (duration.toMinutes() > 15) break

            if (TimeUtils.getMinute(localTime) == 0) {
                val nearForecast: TimeMoment = TimeMoment(localTime, subApi)
                result.add(nearForecast)
                minutely.add(nearForecast)
            }

            prevTime = localTime
            lastIdx = idx
            idx++
        }


        // hours
        minutely.clear()
        // If the 15-minute loop broke on its first entry, `lastIdx` is still `subTimes.current` +
        // 1, so this pass starts right after the sub-layer's current index.
        idx = lastIdx
        while (idx < subAvailable.size && result.size < max && minutely.size < max15Min) {
            // Stops once the last moment lies 25 or more truncated hours past now.
            if (Duration.ofMillis(result[result.size - 1].millis - now.millis).toHours() > 24) break
            val localTime = TimeUtils.parseTime(subAvailable[idx])

            if (TimeUtils.getMinute(localTime) == 0) {
                val prev = result[result.size - 1]
                val duration = Duration.ofMillis(localTime - prev.millis)
                // Full hours are added only when at least two hours after the last moment. For
                // example, after 15:00, 16:00 is skipped and 17:00 is added.
                if (duration.toHours() >= 2) {
                    val nearForecast: TimeMoment = TimeMoment(localTime, subApi)
                    result.add(nearForecast)
                    minutely.add(nearForecast)
                }
            }

            idx++
        }

        return result
    }

}
