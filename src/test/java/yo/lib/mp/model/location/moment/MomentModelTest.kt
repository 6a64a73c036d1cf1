/*
 * Stores a few locations directly in LocationInfoCollection, parsed from server-style JSON, and
 * builds moment models on them through a fresh Location. Tests set hours or GMT on the moment,
 * then check the time zone conversion, the night flag, the day-change delta sent through onChange,
 * the local lock across a location switch and the season for a southern date. Each test disposes
 * the model and then its location.
 */
package yo.lib.mp.model.location.moment

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.core.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * A moment model takes its location's time zone; its moment turns local times into GMT and back,
 * and the local lock keeps the local time when the time zone changes; a change of day says so; the
 * day takes its season from the location's season map.
 */
@RunWith(RobolectricTestRunner::class)
class MomentModelTest {
    private val hourMs = 3600000L

    @Before
    fun setUp() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        put("gn:1835848", "Seoul", "37.57", "126.98", "+09:00")
        put("gn:3413829", "Reykjavik", "64.14", "-21.9", "+00:00")
    }

    private fun put(id: String, name: String, latitude: String, longitude: String, timeZone: String) {
        // Only the fields the tests need: the path ends with the id itself, and e_time_zone is the
        // offset the moment reads.
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server": {"id": "$id", "name": "$name",
            "path": "0/$id", "latitude": "$latitude", "longitude": "$longitude", "e_time_zone": "$timeZone"}}"""))
    }

    /**
     * The location is selected before the model is built, so the model starts with that location's
     * time zone.
     */
    private fun modelAt(id: String): MomentModel {
        val location = Location(YoModel.locationManager, "test")
        location.select(id)
        return MomentModel(location, "test")
    }

    @Test
    fun localHourIsSetInTheLocationsTimeZone() {
        val model = modelAt("gn:1835848")
        val moment = model.moment
        assertEquals(9f, moment.getTimeZone(), 0f)
        // Setting a local hour ends live mode.
        moment.setLocalRealHour(12f)
        assertFalse(moment.isLive())
        assertEquals(12f, moment.getLocalRealHour(), 0.001f)
        // Noon at +9 is 03:00 GMT, so GMT modulo one day is 3 hours.
        assertEquals(3 * hourMs, moment.getGmt() % (24 * hourMs))
        // Local time is GMT plus the 9-hour offset in milliseconds.
        assertEquals(moment.getGmt() + 9 * hourMs, moment.getLocalTime())
        assertFalse(model.isNight())
        moment.setLocalRealHour(1f)
        assertTrue(model.isNight())
        var dayChanged = false
        // Reads the day flag from the delta of each change event.
        model.onChange.add { e: Event2 -> dayChanged = ((e as DeltaEvent).delta as MomentModelDelta).day }
        // One day forward; the change is only announced once dispatchChanged is called.
        moment.setGmt(moment.getGmt() + 24 * hourMs)
        moment.dispatchChanged()
        assertTrue("the change to the next day says the day changed", dayChanged)
        model.dispose()
        model.location.dispose()
    }

    @Test
    fun localLockKeepsTheLocalTimeWhenTheZoneChanges() {
        val model = modelAt("gn:1835848")
        val moment = model.moment
        // 03:00 GMT is 12:00 at +9.
        val gmt = TimeUtils.parseTime("2026-06-21T03:00:00")
        moment.setGmt(gmt)
        moment.setLocalLock(true)
        // With the lock on, switching to the +0 zone keeps local noon, so GMT moves 9 hours later.
        model.location.select("gn:3413829")
        assertEquals(0f, moment.getTimeZone(), 0f)
        assertEquals(gmt + 9 * hourMs, moment.getGmt())
        assertEquals(12f, moment.getLocalRealHour(), 0.001f)

        moment.setLocalLock(false)
        // Without the lock, GMT stays where it is and the local hour follows the zone: 12:00 GMT
        // plus 9 gives 21.
        model.location.select("gn:1835848")
        assertEquals(gmt + 9 * hourMs, moment.getGmt())
        assertEquals(21f, moment.getLocalRealHour(), 0.001f)
        model.dispose()
        model.location.dispose()
    }

    @Test
    fun southernDayInJulyIsWinterWithoutAServerSeasonMap() {
        // This location has no server season map, so for a July date in the south the season must
        // come out as winter.
        put("gn:2147714", "Sydney", "-33.87", "151.21", "+10:00")
        val model = modelAt("gn:2147714")
        model.moment.setGmt(TimeUtils.parseTime("2026-07-15T03:00:00"))
        model.moment.dispatchChanged()
        assertEquals("winter", model.day.seasonId)
        model.dispose()
        model.location.dispose()
    }
}
