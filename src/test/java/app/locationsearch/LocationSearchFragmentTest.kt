package app.locationsearch

import stubs.loadModel
import stubs.pumpUntil
import android.os.Looper
import android.view.View
import app.core.BuildConfig
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.ThreadControllers
import searchmodel.LocationSearchPresenter
import stubs.StandInServer
import stubs.resetServerSetting
import stubs.runUntilFinished
import stubs.setFixedHome
import stubs.useServerSetting
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer

/**
 * The location search, opened as the main screen opens it (a picker over the screen, on the back
 * stack): a query finds a place on the stand-in location server (through Retry after an error),
 * and the place picked is added to the recent locations and selected.
 */
@RunWith(RobolectricTestRunner::class)
class LocationSearchFragmentTest {

    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
        YoServer.version = 0
        BuildConfig.ASSERTIONS_ENABLED = false
        resetServerSetting()
    }

    @Test
    fun placeFoundInSearchIsAddedAndSelected() {
        loadModel()
        // first nothing answers: the search shows its error, and its Retry asks again
        useServerSetting("http://localhost:1/")
        // with no language set (the host sets it), requests go out without one
        YoServer.version = 0
        LocationServer.paramsProvider = object : LocationServer.ParamsProvider {
            override val clientId = "test-client"
        }

        // a failed assertion throws: the screen's state changes must pass its own check
        BuildConfig.ASSERTIONS_ENABLED = true
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light)
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, LocationSearchFragment.newPickerInstance())
            .addToBackStack(null)
            .commit()
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<EditText>(yo.app.R.id.editor).setText("Inns")
        pumpUntil { activity.findViewById<View>(yo.app.R.id.error_section).visibility == View.VISIBLE }
        useServerSetting("http://localhost:$PORT/")
        YoServer.version = 0
        activity.findViewById<View>(yo.app.R.id.retry_button).performClick()
        val list = activity.findViewById<RecyclerView>(yo.app.R.id.suggestion_list)
        pumpUntil {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            val row = list.findViewHolderForAdapterPosition(0)?.itemView
            row?.findViewById<TextView>(yo.app.R.id.name)?.text == "Innsbruck"
        }
        checkNotNull(list.findViewHolderForAdapterPosition(0)).itemView.performClick()

        val locationManager = YoModel.locationManager
        pumpUntil { activity.supportFragmentManager.backStackEntryCount == 0 }
        val selectedId = locationManager.selectedId
        assertEquals("Innsbruck", checkNotNull(LocationInfoCollection.getOrNull(selectedId)).getName())
        assertTrue(locationManager.recentLocations.contains(selectedId))
    }

    @Test
    fun swipedOrDraggedRecentKeepsItsPlace() {
        loadModel()
        useServerSetting("http://localhost:$PORT/")
        YoServer.version = 0
        setFixedHome("2640729")
        val locationManager = YoModel.locationManager
        for (placeId in listOf("3067696", "2950159")) {
            val task = LocationInfoDownloadTask(ServerLocationInfoRequest(placeId))
            task.start()
            runUntilFinished(task)
            locationManager.addRecentAndPurgeOld(checkNotNull(task.info).id)
        }
        val recents = locationManager.recentLocations.toList()

        // the list shows home first, then the recent locations; the first recent is swiped away
        val presenter = LocationSearchPresenter()
        presenter.start()
        val item = checkNotNull(presenter.getListItems().value)[1]
        assertEquals(recents[0], item.locationId)
        presenter.onItemSwipe(1)
        presenter.undoDelete(1, item)
        assertEquals(recents, locationManager.recentLocations.toList())

        // a recent dragged below the next one takes its place among the recents
        presenter.onItemMove(1, 2)
        assertEquals(listOf(recents[1], recents[0]) + recents.drop(2), locationManager.recentLocations.toList())
    }

    companion object {
        private const val PORT = 8707

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
