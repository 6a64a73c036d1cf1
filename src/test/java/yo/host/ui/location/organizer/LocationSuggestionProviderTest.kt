package yo.host.ui.location.organizer

import android.app.SearchManager
import android.net.Uri
import app.core.AppHolder
import app.debug2.Localizer
import app.prompt.SystemContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer
import stubs.loadModel
import stubs.resetServerSetting
import stubs.useServerSetting
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.LocationServer

/**
 * The location search's suggestions, asked of the provider the way the system's search box asks
 * (its authority, the typed term as the last path segment): the stand-in location server's places
 * come back as rows whose intent data carries the place's geoname id.
 */
@RunWith(RobolectricTestRunner::class)
class LocationSuggestionProviderTest {
    @After
    fun release() = resetServerSetting()

    @Test
    fun typedTermGivesThePlacesFound() {
        loadModel()
        SystemContext.initialize(RuntimeEnvironment.getApplication())
        // the host sets the app's language at start
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        useServerSetting("http://localhost:$PORT/")
        LocationServer.paramsProvider = object : LocationServer.ParamsProvider {
            override val clientId = "test-client"
        }
        Robolectric.setupContentProvider(LocationSuggestionProvider::class.java, AUTHORITY)

        val uri = Uri.parse("content://$AUTHORITY/${SearchManager.SUGGEST_URI_PATH_QUERY}/Inns")
        val cursor = checkNotNull(RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null))
        assertTrue(cursor.moveToFirst())
        assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)).startsWith("Innsbruck"))
        assertEquals("Austria", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)))
        val data = JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
        assertEquals(cursor.getString(0), data.getString("geoname_id"))
        cursor.close()
    }

    companion object {
        private const val PORT = 8707
        private const val AUTHORITY = "yo.app.location.suggestions"

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
