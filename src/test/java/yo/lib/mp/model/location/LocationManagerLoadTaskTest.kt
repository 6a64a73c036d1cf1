/*
 * Seeds the options database with two stored locations, one of which names a city that has no row
 * of its own, and runs LocationManagerLoadTask. The load must still put the other row's info, and
 * the default location, into the collection.
 */
package yo.lib.mp.model.location

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.runUntilFinished
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The stored locations read back at start: a district stored without its city is left out, and
 * the other rows and the default location (Oxford) still come in.
 */
@RunWith(RobolectricTestRunner::class)
class LocationManagerLoadTaskTest {

    @Test
    fun districtWithoutItsCityLeavesTheOtherLocationsIn() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        // Removes the default id if an earlier test left it there, so the final assertion shows
        // the load task put it back.
        LocationInfoCollection.getOrNull("2640729")?.let { LocationInfoCollection.remove(it) }
        val queries = MpOptionsDatabaseAccess.db.locationQueries
        // The city id in this row has no stored row of its own.
        queries.put("gn:2181742", """{"server": {"id": "gn:2181742", "name": "Te Aro", "city": "gn:2179537",
            "path": "2186224/2179538/2181742", "latitude": "-41.29", "longitude": "174.77", "e_time_zone": "+12:00"}}""")
        queries.put("gn:2163355", """{"server": {"id": "gn:2163355", "name": "Hobart",
            "path": "2077456/2147291/2163355", "latitude": "-42.88", "longitude": "147.33", "e_time_zone": "+10:00"}}""")

        // The task is built, started and waited on until it finishes, all in one expression.
        runUntilFinished(LocationManagerLoadTask(LocationManager()).also { it.start() })

        assertNotNull(LocationInfoCollection.getOrNull("2163355"))
        assertNotNull(LocationInfoCollection.getOrNull("2640729"))
    }
}
