/*
 * Loads one location's info from the local yo server, which is started on port 8707 before the
 * class, and then drives ForecastSettingsViewModel for that location's id. The view model lists
 * provider items, one is picked and saved, and afterwards the chosen item's id must be the
 * location's forecast provider in LocationInfoCollection. The download runs asynchronously, so the
 * test idles the main looper until the task finishes or 20 seconds pass.
 */
package app.stations

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.debug2.Localizer
import app.util.Bundle2
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.server.YoServer

/**
 * The forecast provider screen's job through its view model, opened for one location (as the
 * location's weather settings open it): NWS is offered for that (US) location, and the provider
 * chosen there is that location's forecast provider once the screen is left.
 */
@RunWith(RobolectricTestRunner::class)
class ForecastSettingsViewModelTest {
    @Test
    fun providerChosenBecomesTheLocationsForecastProvider() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        // The URL's port must match the one startServer uses.
        YoServer.instantiate("http://localhost:8707", "test-client")
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest("5368361"))
        task.start()
        // The deadline keeps a server that never answers from hanging the test; check throws once
        // it passes.
        val end = System.currentTimeMillis() + 20000
        while (!task.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // task.info is null when the download failed, and checkNotNull fails the test here rather
        // than later.
        val locationId = checkNotNull(task.info).id

        val viewModel = ForecastSettingsViewModel()
        var finished = false
        viewModel.onFinished = { finished = true }
        // The location id reaches the view model through the same argument key the screen reads.
        viewModel.readArguments(Bundle2().apply { putString("extra_location_id", locationId) })
        val items = viewModel.getProviderItems()
        assertEquals(true, items.any { it.itemId == "nws" })
        // This takes the last item whose id is not empty and that is not already selected, so save
        // actually changes the provider.
        val index = items.indexOfLast { it.itemId != "" && !it.selected }
        viewModel.selectProvider(index)
        viewModel.save()

        assertEquals(true, finished)
        assertEquals(items[index].itemId, LocationInfoCollection.get(locationId).getProviderId("forecast"))
    }

    companion object {
        /**
         * Runs once before any test, so the server is up before the download starts.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", 8707)
    }
}
