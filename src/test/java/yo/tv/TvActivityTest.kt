package yo.tv

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import app.tv.screen.TvScreenController
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.loadHostModel
import stubs.setFixedHome
import stubs.startWorkManager
import stubs.useWeatherServer
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.location.organizer.LocationSuggestionProvider

/**
 * The TV activity as Android starts it: its root fragment puts up the TV landscape screen, which
 * shows the home location's landscape with its weather from the stand-in server; a suggestion of
 * the location search picked as the screen comes up (its VIEW intent) shows that place's weather;
 * the remote's left key, past today on the focused forecast, leads on to the location search.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class TvActivityTest {
    /** The TV activity, counting the searches it is asked for. */
    class SearchCountingTvActivity : TvActivity() {
        var searches = 0

        override fun onSearchRequested(): Boolean {
            searches++
            return true
        }
    }

    @Test
    fun tvActivityShowsTheLandscape() {
        useWeatherServer()
        startWorkManager()
        // at home in Prague
        loadHostModel()
        setFixedHome("3067696")
        val controller = Robolectric.buildActivity(SearchCountingTvActivity::class.java).setup()
        fun root() = controller.get().supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment?
        fun window() = root()?.childFragmentManager?.findFragmentById(R.id.fragment_container)?.let { (it as TvFragment).session }
        // the preload attaches the landscape to the screen on the GL thread
        fun shown() = runCatching {
            val window = window()!!
            window.isPreloadFinished && window.glModel.momentModel.weather.have &&
                window.landscapeView.screen.landscape.getInfo() != null
        }.getOrDefault(false)
        waitUntil(60) { shown() }
        val window = window()!!
        val screen = window.landscapeView.screen
        assertTrue(screen is TvScreenController)
        assertTrue(window.glModel.momentModel.weather.temperature.isProvided)

        // the search box asks the suggestion provider for "Inns"; Innsbruck's row, picked as the
        // screen comes up, comes back as a VIEW intent with the row's data
        Robolectric.setupContentProvider(LocationSuggestionProvider::class.java, "yo.app.location.suggestions")
        val uri = Uri.parse("content://yo.app.location.suggestions/${SearchManager.SUGGEST_URI_PATH_QUERY}/Inns")
        val data = checkNotNull(controller.get().contentResolver.query(uri, null, null, null, null)).use {
            it.moveToFirst()
            it.getString(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))
        }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(data)))
        waitUntil(60) { window.glModel.location.info?.getName() == "Innsbruck" && !window.isBusy() && window.glModel.momentModel.weather.have }

        // keys count once the screen has its first frame and the forecast has the focus
        val focusView = root()!!.focusView!!
        waitUntil {
            focusView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
            focusView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
            Thread.sleep(200)
            controller.get().searches > 0
        }
        controller.pause().stop().destroy()
    }
}
