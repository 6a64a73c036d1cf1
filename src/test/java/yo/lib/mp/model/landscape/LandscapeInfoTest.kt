/*
 * Registers a main-looper handler controller for the main thread, builds a LandscapeInfo and gives
 * it two manifests in turn. The first, read from JSON, has one view with id "night"; the second is
 * empty. The copy then lists two views, the first with a null id and then "night". release
 * unregisters the main thread after the test.
 */
package yo.lib.mp.model.landscape

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

/**
 * A landscape info copied after an update of its manifest: the copy has the views of the info.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeInfoTest {

    @After
    fun release() {
        // Takes the registration made in the test back off the main thread.
        ThreadControllers.unregister(Looper.getMainLooper().thread)
    }

    @Test
    fun aLandscapeWhoseUpdateDropsAViewIsCopied() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        val info = LandscapeInfo("file:///landscapes/p3.yla")
        info.manifest = LandscapeManifest().apply { readJson(Json.parseToJsonElement("""{"views": [{"id": "night"}]}""").jsonObject) }
        // The second manifest has no views, yet the copy below still lists "night" after a view
        // with no id.
        info.manifest = LandscapeManifest()

        val copy = info.copy()
        assertEquals(listOf(null, "night"), copy.views.map { it.id })
    }
}
