/*
 * Holds a point in time as a GMT millisecond value plus a time zone offset in hours. A moment is
 * either live, where every read takes the current time from TimeUtils.nowGmt(), or fixed at the
 * stored gmt. Changes mark the moment stale through invalidate(), and dispatchChanged() fires
 * onChange once per stale period. assign, goLive, setLocalRealHour and setLocalTimeMs dispatch
 * themselves, while setGmt, setLocalDay and setTimeZone only invalidate, so their callers must
 * call dispatchChanged() to notify listeners. Local times are gmt plus timeZone hours, and GMT
 * values under one year of milliseconds are reported to CrashReporter.
 */
package rs.lib.mp.time

import app.time.Clock
import app.core.CrashReporter
import app.core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import app.core.TimeUtils
import kotlin.math.floor

class Moment(
	private var gmt: Long = 0,
) {
	/**
	 * Cached local time, written by getLocalTime, setLocalDay and assign; setTimeZone and
	 * setLocalDay read it back to rebuild or compare gmt.
	 */
	private var localTime: Long = 0
	private var timeZone = 0f

	/**
	 * keeps the local time when the time zone changes
	 */
	private var localLock: Boolean = false

	/**
	 * Set to "day" only by setLocalDay and cleared by the other setters; while non-null,
	 * setTimeZone rebuilds gmt from localTime in the new zone.
	 */
	var dayPart: String? = null

	private var dayStart: Long = 0
	/**
	 * Wall-clock millis, stored as a Float, after which getDayBoundary recomputes dayStart.
	 */
	private var nextDayCheck = 0f
	private var live = true
	val onChange = Signal<Event>()
	/**
	 * False from invalidate() until the next dispatchChanged() call consumes the pending change.
	 */
	private var upToDate = true

	private fun invalidate() {
		upToDate = false
	}

	/**
	 * Set the moment value by the local time.
	 */
	private fun setGmtFromLocal(m: Long) {
		// The moment stops being live even when the resulting gmt equals the stored one.
		live = false
		val gmt = TimeUtils.localToGmt(m, timeZone)
		if (gmt == 0L) {
			CrashReporter.recordException(IllegalStateException("gmt is NaN"))
		}
		// An unchanged gmt skips invalidate(), so a later dispatchChanged() fires nothing.
		if (this.gmt == gmt) return
		this.gmt = gmt
		invalidate()
	}

	/**
	 * Returns true only when a change was pending, so several invalidations before one call
	 * produce a single onChange event.
	 */
	fun dispatchChanged(): Boolean {
		if (upToDate) return false
		upToDate = true
		onChange.dispatch(Event(Event2.CHANGE))
		return true
	}

	fun assign(moment: Moment?) {
		if (moment == null) {
			Logger.severe("Moment.assign(), moment missing")
			return
		}
		// This uses the overridden equals, so two live moments in the same zone copy nothing, not
		// even localLock or dayPart.
		if (this == moment) return
		val gmt = moment.gmt
		this.gmt = gmt
		// The threshold 365 * 24 * 3600 * 1000 is 31,536,000,000 ms; a fixed source below it is
		// reported, but its gmt is still copied.
		if (moment.live == false && (gmt == 0L || gmt < 365L * 24 * 3600 * 1000)) {
			CrashReporter.setLongKey("gmt", gmt)
			CrashReporter.recordException(IllegalStateException("gmt is unexpected, skipped"))
		}
		localTime = moment.localTime
		live = moment.live
		dayPart = moment.dayPart
		setTimeZone(moment.timeZone)
		setLocalLock(moment.localLock)
		// Forces the dispatch below even if none of the copied fields changed.
		upToDate = false
		dispatchChanged()
	}

	/**
	 * @return GMT time of this moment
	 */
	fun getGmt(): Long {
		// Live moments ignore the stored gmt and read the clock on every call.
		if (live) {
			val t = TimeUtils.nowGmt()
			if (t == 0L) {
				CrashReporter.recordException(IllegalStateException("gmt is NaN"))
			}
			return t
		}
		if (gmt == 0L) {
			CrashReporter.setBoolKey("isLive", live)
			CrashReporter.recordException(IllegalStateException("gmt is NaN"))
		}
		return gmt
	}

	/**
	 * @return GMT time of this moment in ms
	 */
	fun getGmtMs(): Long {
		return getGmt()
	}

	/**
	 * @return current local time
	 */
	fun getCurrentLocalTime(): Long {
		// Fixed moments go through getLocalTime, which also refreshes the localTime cache.
		return if (live) computeLocalTime() else getLocalTime()
	}


	/**
	 * Gets the millis day start offset from REAL midnight
	 */
	fun getDayBoundary(): Long {
		if (nextDayCheck.isNaN() == false && nextDayCheck <= Clock.currentTimeMillis()) {
			dayStart = 0
		}
		if (dayStart == 0L) {
			// dayStart takes the current local time, and toMidnight is what remains of that day;
			// at local 22:00, aheadOfMidnight is 79,200,000 and the next check falls 7,200,000 ms
			// later.
			dayStart = TimeUtils.localNow(timeZone)
			val aheadOfMidnight = dayStart % 86_400_000L
			val toMidnight = 86_400_000L - aheadOfMidnight
			nextDayCheck = Clock.currentTimeMillis().toFloat() + toMidnight
			TimeUtils.startOfDay(dayStart)
		}
		return dayStart
	}

	fun computeLocalTime(): Long {
		return TimeUtils.gmtToLocal(getGmt(), timeZone)
	}

	/**
	 * Live moments are equal when their zones match, whatever their stored gmt; fixed moments must
	 * also match gmt.
	 */
	override fun equals(other: Any?): Boolean {
		other as Moment?
		if (other == null || live != other.live) return false
		if (live) return timeZone == other.timeZone
		return gmt == other.gmt && timeZone == other.timeZone
	}

	fun getLocalDay(): Long {
		var t = computeLocalTime()
		// Local times below the one-year threshold are reported, then clamped at the next step.
		if (t < 365L * 24 * 3600 * 1000) {
			CrashReporter.setBoolKey("isLive", live)
			CrashReporter.setStringKey("t", "$t")
			CrashReporter.recordException(IllegalStateException("t < year"))
		}
		// Keeps at least one day of millis before taking the day start, so t = 5,000 becomes
		// 86,400,000.
		t = if (t < 86_400_000L) 86_400_000L else t
		return TimeUtils.startOfDay(t)
	}

	fun getLocalLock() = localLock

	fun getLocalRealHour(): Float {
		// The remainder after whole days, in hours: a local time of 13:30 gives 48,600,000 /
		// 3,600,000 = 13.5.
		return ((getCurrentLocalTime() % 86_400_000L)) / 3.6E6f
	}

	fun getLocalTime(): Long {
		// Uses the stored gmt even while live; a +5.5 zone adds 19,800,000 ms.
		localTime = gmt + (timeZone * 3_600_000L).toLong()
		return localTime
	}

	fun getLocalTimeMs(): Long {
		// Unlike getLocalTime, this goes through getGmtMs, so a live moment follows the clock.
		return getGmtMs() + (timeZone * 3_600_000).toLong()
	}

	fun getTimeZone() = timeZone

	fun goLive() {
		if (live) return
		live = true
		dayPart = null
		invalidate()
		dispatchChanged()
	}

	fun isToday(): Boolean {
		// tzo is the current local time, so this checks whether the moment falls on the same local
		// day as now.
		val tzo = TimeUtils.localNow(timeZone)
		val t = getCurrentLocalTime()
		return TimeUtils.deltaDays(t, tzo) == 0L
	}

	fun isTomorrow(): Boolean {
		// Shifting now by one day makes a zero day difference mean tomorrow.
		val tzo = TimeUtils.localNow(timeZone) + 86_400_000L
		val t = getCurrentLocalTime()
		return TimeUtils.deltaDays(t, tzo) == 0L
	}


	override fun hashCode(): Int {
		var result = this.localTime.hashCode() * 31 + timeZone.hashCode()
		result = 31 * result + dayStart.hashCode()
		return result
	}

	/**
	 * Zeroing dayStart makes the next getDayBoundary call recompute it.
	 */
	fun clearDayCache() {
		invalidate()
		dayStart = 0
	}

	/**
	 * Returns whether set for now, that is auto update is by system clock
	 */
	fun isLive() = live

	fun isAtDayBoundary(): Boolean {
		val t = getCurrentLocalTime()
		val db = getDayBoundary()
		val isAtMidnight = TimeUtils.deltaDays(t, db) == 0L
		return isAtMidnight
	}

	fun setLocalLock(v: Boolean) {
		// Invalidates only on an actual change.
		if (localLock == v) return
		invalidate()
		localLock = v
	}

	fun setLocalRealHour(hour: Float) {
		if (live) {
			// A live moment first snaps to now, so the hour is applied to today's local date.
			gmt = TimeUtils.nowGmt()
		}
		val lt = TimeUtils.gmtToLocal(gmt, timeZone)
		val dayStart = TimeUtils.startOfDay(lt)
		// The hour becomes millis, capped at 86,399,999 so 24 or more stays on the same day; 7.5
		// gives 27,000,000 ms after day start.
		val h = floor(hour * 3.6E6).toLong()
		val t = dayStart + (if (h >= 86_400_000L) 86_399_999L else h)
		var gmt = TimeUtils.localToGmt(t, timeZone)
		this.gmt = gmt
		// Below the one-year threshold the moment keeps its live flag and nothing is dispatched.
		if (gmt == 0L || gmt < 365L * 24 * 3600 * 1000) {
			CrashReporter.setLongKey("gmt", gmt)
			CrashReporter.recordException(IllegalStateException("gmt is unexpected, skipped"))
		} else {
			live = false
			dayPart = null
			invalidate()
			dispatchChanged()
		}
	}

	fun setLocalTime(v: Long) {
		setLocalTimeMs(v)
	}

	/**
	 * We set new time, so moment not live anymore
	 */
	fun setLocalTimeMs(value: Long) {
		// Values under one day are reported but still applied.
		if (value < 86_400_000L) {
			CrashReporter.setLongKey("localTimeMs", value)
			CrashReporter.recordException(IllegalStateException("localTimeMs less than a day"))
		}
		setGmtFromLocal(value)
		dayPart = null
		dispatchChanged()
	}

	fun setLocalDay(value: Long) {
		// Pins the local time to 15:00 of the given day.
		val gmt = TimeUtils.startOfDay(value)
		val h15 = 15 * 3_600_000L
		// Skips the work when the moment is already fixed at 15:00 of that day with dayPart "day";
		// no dispatch happens here.
		if (live || dayPart != "day" || localTime != gmt + h15) {
			localTime = gmt + h15
			setGmtFromLocal(localTime)
			dayPart = "day"
			invalidate()
		}
	}

	fun setGmt(value: Long) {
		// Rejected values leave the moment unchanged.
		if (value == 0L || value < 365L * 24 * 3600 * 1000) {
			CrashReporter.setLongKey("gmt", value)
			CrashReporter.recordException(IllegalStateException("gmt is unexpected, skipped"))
		} else {
			live = false
			dayPart = null
			// live and dayPart change before this check, so setting the current gmt on a live
			// moment fixes it without marking it stale.
			if (this.gmt == value) return
			this.gmt = value
			invalidate()
		}
	}

	fun setTimeZone(v: Float) {
		// NaN zones are logged and ignored.
		if (v.isNaN()) {
			Logger.severe("Moment.set-timeZone(), v=$v")
			return
		}
		if (timeZone == v) return
		clearDayCache()
		// With localLock on a fixed moment, gmt moves by the old minus the new offset so the local
		// time stays put; going from +2 to +3 subtracts 3,600,000 ms.
		if (localLock && !live) {
			val hourDif = timeZone - v
			gmt += (60 * hourDif * 60000).toLong()
		}
		timeZone = v
		// Rebuilding from localTime this way also takes the moment off live.
		if (dayPart != null) setGmtFromLocal(localTime)
	}


	override fun toString(): String {
		val sb = StringBuilder()
		if (live) sb.append("live\n")
		sb.append("gmt=").append(TimeUtils.formatTime(getGmt())).append("\n")
		sb.append("local=").append(TimeUtils.formatTime(computeLocalTime())).append("\n")
		sb.append("timeZone=").append(timeZone).append("\n")
		if (localLock) sb.append("localLock\n")
		sb.append("dayPart=").append(dayPart).append("\n")
		return sb.toString()
	}

	companion object
}
