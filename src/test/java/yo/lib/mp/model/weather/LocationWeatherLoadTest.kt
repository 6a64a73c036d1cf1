/*
 * Downloads a location's info, selects it on a new Location with a moment model attached, and
 * loads its current weather through the location's current-weather loader. The server's answer is
 * fetched directly before and after the load. Whichever copy has the same update time as the
 * loaded weather is used to check temperature, clouds and description. The moment model and the
 * location's current weather must hold the same temperature.
 */
package yo.lib.mp.model.weather

import stubs.runUntilFinished
import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.core.TimeUtils
import app.debug2.Localizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.server.YoServer
import java.net.URL

/**
 * A location's current weather loaded from the weather server's stand-in (stubs/yoserver/server.py)
 * through WeatherLoadTask and the weather cache, and read into the location's moment model.
 */
@RunWith(RobolectricTestRunner::class)
class LocationWeatherLoadTest {

    private fun served(): JsonObject = Json.parseToJsonElement(
        URL("http://localhost:$PORT/cgi-bin/wimo/server/index.pl?request=current&location=gn:3067696").readText()
    ).jsonObject["weather"]!!.jsonObject

    @Test
    fun currentWeatherIsLoadedFromTheServerIntoTheMomentModel() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        YoServer.instantiate("http://localhost:$PORT", "test-client")
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        val infoTask = LocationInfoDownloadTask(ServerLocationInfoRequest("3067696"))
        infoTask.start()
        runUntilFinished(infoTask)

        val servedBefore = served()
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:3067696")
        val momentModel = MomentModel(location, "test")
        val task = location.weather.current.loadWeather(true)
        runUntilFinished(task)
        assertTrue(task.isSuccess)

        // the server's weather changes every 10 minutes: compare with its answer of the same time
        val weather = momentModel.weather
        assertTrue(weather.have)
        // The load happened between the two fetches, so one of them carries the loaded update
        // time; first throws if neither does.
        val served = listOf(servedBefore, served()).first {
            // The trailing Z is removed before parsing, and the parsed value is compared with the
            // loaded update time.
            TimeUtils.parseTime(it["updateTime"]!!.jsonObject["value"]!!.jsonPrimitive.content.removeSuffix("Z")) == weather.updateTime.value
        }
        // Server numbers arrive as strings and are parsed to float, then compared within 0.01.
        assertEquals(served["temperature"]!!.jsonObject["value"]!!.jsonPrimitive.content.toFloat(), weather.temperature.value, 0.01f)
        assertEquals(served["sky"]!!.jsonObject["clouds"]!!.jsonPrimitive.content, weather.sky.clouds.value)
        // The served description must equal WeatherUtil's English formatting, with the locale set
        // above.
        assertEquals(served["sky"]!!.jsonObject["description"]!!.jsonObject["value"]!!.jsonPrimitive.content, WeatherUtil.formatDescription(weather))
        // The same load seen from two places: the moment model's weather and the location's
        // current weather.
        assertEquals(weather.temperature.value, location.weather.current.weather.temperature.value, 0f)
        momentModel.dispose()
        location.dispose()
    }

    companion object {
        private const val PORT = 8707

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
