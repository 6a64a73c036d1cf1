package yo.lib.mp.model.location

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import stubs.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.HandlerThreadController
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer
import java.net.URL

/**
 * A location's info downloaded from the location server's stand-in (stubs/yoserver/server.py,
 * started here) and put into the collection.
 */
@RunWith(RobolectricTestRunner::class)
class LocationInfoDownloadTaskTest {

    private fun download(request: ServerLocationInfoRequest): LocationInfoDownloadTask {
        // Set on every call, so each test has a controller and a server client whatever order the
        // tests run in.
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        YoServer.instantiate("http://localhost:$PORT", "test-client")
        val task = LocationInfoDownloadTask(request)
        task.start()
        // A 20-second limit. Idling the main looper runs the task's posted callbacks, and the
        // sleep leaves time for the request thread.
        val end = System.currentTimeMillis() + 20000
        while (!task.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return task
    }

    @Test
    fun locationFoundByIdIsAddedToTheCollection() {
        val task = download(ServerLocationInfoRequest("1850147"))
        assertTrue(task.isSuccess)
        val info = checkNotNull(task.info)
        // Requested with a bare id, the info comes back with the "gn:" prefix, yet the collection
        // below still answers to the bare id.
        assertEquals("gn:1850147", info.id)
        assertEquals("Tokyo", info.getName())
        // The time zone is a float offset in hours, here exactly 9.
        assertEquals(9f, info.timeZone, 0f)
        assertEquals("1861060", info.countryId)
        assertSame(info, LocationInfoCollection.get("1850147"))
    }

    @Test
    fun locationFoundBySearchIsDownloadedAndAdded() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        // Supplies the client id that the search URL is composed with.
        LocationServer.paramsProvider = object : LocationServer.ParamsProvider {
            override val clientId = "test-client"
        }
        // The search runs here outside any task; the geoname_id of its first hit is then
        // downloaded through the task.
        val url = checkNotNull(LocationServer.composeLocationSearchUrl("http://localhost:$PORT", "Inns", "en", 20, "app"))
        val found = Json.parseToJsonElement(URL(url).readText()).jsonArray
        assertEquals("Innsbruck, Austria", found[0].jsonObject["value"]!!.jsonPrimitive.content)
        val id = found[0].jsonObject["geoname_id"]!!.jsonPrimitive.content

        val info = checkNotNull(download(ServerLocationInfoRequest(id)).info)
        assertEquals("Innsbruck", info.formatTitle())
        // getOrNull with the bare id must return the very object the task produced.
        assertSame(info, LocationInfoCollection.getOrNull(id))
    }

    @Test
    fun coordinatesGiveTheNearestLocation() {
        // Latitude comes first, then longitude; the point is south of the equator, so the nearest
        // location found must be too.
        val task = download(ServerLocationInfoRequest(-33.9f, 151.2f))
        assertEquals("Sydney", checkNotNull(task.info).getName())
        assertTrue(checkNotNull(task.info).earthPosition.latitude < 0)
    }

    companion object {
        private const val PORT = 8707

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
