package yo.lib.mp.model.location

import android.Manifest
import android.os.Handler
import android.os.Looper
import androidlocation.PureAndroidLocationMonitor
import app.core.AppHolder
import app.debug2.Localizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer
import android.location.Location as AndroidLocation
import android.location.LocationManager as AndroidLocationManager

/**
 * The device's fix (Android's location service, as Robolectric gives it) resolved to a location
 * by the location server's stand-in (stubs/yoserver/server.py) and handed to the geo location
 * monitor, as the start-up's geo location request does.
 */
@RunWith(RobolectricTestRunner::class)
class GeoLocationRequestTaskTest {
    /**
     * A getter, so each use reads the monitor currently held by the model's location manager.
     */
    private val monitor: GeoLocationMonitor
        get() = YoModel.locationManager.geoLocationMonitor

    @Before
    fun setUp() {
        val application = RuntimeEnvironment.getApplication()
        AppHolder.application = application
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        YoServer.instantiate("http://localhost:$PORT", "test-client")
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        // Grants both location permissions on the shadow application, which the platform location
        // service requires before it hands out fixes.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Points the monitor at a location service that reads from Robolectric's location manager.
        monitor.locationService = PureAndroidLocationMonitor(application)
    }

    private fun run(task: GeoLocationRequestTask): GeoLocationRequestTask {
        // fastDetection is set before start; the third test shows that with it, and no fix
        // available, the task finishes unsuccessfully instead of waiting.
        task.fastDetection = true
        task.start()
        return finish(task)
    }

    private fun finish(task: GeoLocationRequestTask): GeoLocationRequestTask {
        // Allows at most 20 seconds of wall time. Each pass idles the main looper so posted work
        // runs, then sleeps 10 ms so the request threads can progress.
        val end = System.currentTimeMillis() + 20000
        while (!task.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return task
    }

    private fun placeFix() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(AndroidLocationManager::class.java)
        // A network-provider fix stamped with the current time, handed to Robolectric's shadow of
        // the platform location manager.
        val fix = AndroidLocation(AndroidLocationManager.NETWORK_PROVIDER)
        fix.latitude = 50.1
        fix.longitude = 14.5
        fix.time = System.currentTimeMillis()
        shadowOf(manager).simulateLocation(fix)
    }

    @Test
    fun theDevicesFixBecomesTheGeoLocation() {
        placeFix()
        val task = run(GeoLocationRequestTask(monitor))
        assertEquals("gn:3067696", task.locationInfo?.id)
        assertEquals("gn:3067696", YoModel.locationManager.geoLocationInfo.getLocationId())
        // Latitude is compared as a float within 0.001, since 50.1 has no exact binary form.
        assertEquals(50.1f, YoModel.locationManager.geoLocationInfo.getLatitude(), 0.001f)
        assertEquals("gn:3067696", monitor.getVisitedLocationIds().last())
    }

    @Test
    fun monitoringAskedForWhileATaskWaitsOutlastsTheTasksFix() {
        // Started without fastDetection, the task keeps monitoring on while it waits for a fix.
        val task = GeoLocationRequestTask(monitor)
        task.start()
        // One idle lets the task's start-up work run, so monitoring is on before it is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(monitor.locationService.monitoring)
        // A second, separate monitoring request taken while the task still waits; the fix arrives
        // only after it.
        monitor.requestMonitoring()
        placeFix()
        finish(task)
        assertTrue(task.isSuccess)
        // When the task succeeds and lets go of monitoring, it must not stop monitoring while the
        // extra request is still held; only releasing that request turns monitoring off.
        assertTrue(monitor.locationService.monitoring)
        monitor.releaseMonitoring()
        assertFalse(monitor.locationService.monitoring)
    }

    @Test
    fun fastDetectionWithoutAFixFails() {
        // No fix is placed, so with fast detection the task ends unsuccessfully and yields no
        // location info.
        val task = run(GeoLocationRequestTask(monitor))
        assertFalse(task.isSuccess)
        assertNull(task.locationInfo)
    }

    companion object {
        private const val PORT = 8707

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
