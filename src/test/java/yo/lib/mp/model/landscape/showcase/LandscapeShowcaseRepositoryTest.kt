package yo.lib.mp.model.landscape.showcase

import stubs.pumpUntil
import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import stubs.loadModel
import stubs.resetServerSetting
import stubs.useServerSetting
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import java.net.URL

/**
 * The landscape showcase downloaded from the showcase server's stand-in (stubs/yoserver), put into
 * the model and the landscape infos, stored in the options database and read back from it.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeShowcaseRepositoryTest {

    @After
    fun release() {
        // Drops any thread-controller registration for the main looper's thread, so none survives
        // into the next test.
        ThreadControllers.unregister(Looper.getMainLooper().thread)
        resetServerSetting()
    }

    @Test
    fun showcaseIsLoadedStoredAndReadBack() {
        loadModel()
        useServerSetting("http://localhost:$PORT/")
        val served = Json.parseToJsonElement(URL("http://localhost:$PORT/api/showcase").readText()).jsonObject
        val servedGroups = served["groups"]!!.jsonArray

        val repository = LandscapeShowcaseRepository()
        var finished = false
        // The listener is added before the request, so a load that finishes during
        // requestLoadShowcaseTask is not missed; pumpUntil then waits for the flag to be set.
        repository.onShowcaseLoadFinished.add { finished = true }
        repository.requestLoadShowcaseTask()
        pumpUntil { finished }

        val model = repository.showcaseModel
        assertTrue(model.isLoaded)
        assertEquals(servedGroups.size, model.groups.size)
        val firstLandscape = servedGroups[0].jsonObject["landscapes"]!!.jsonArray[0].jsonObject
        // The served id is read as an int here and compared with the model's landscape id.
        assertEquals(firstLandscape["id"]!!.jsonPrimitive.int, model.groups[0].serverModel.landscapes[0].id)
        val secondGroupLandscapeId = servedGroups[1].jsonObject["landscapes"]!!.jsonArray[1].jsonObject["id"]!!.jsonPrimitive.content
        // Here the served id is kept as a string, and resolvePhotoLandscapeUrl turns it into the
        // key the info collection is looked up by. checkNotNull fails the test if the download did
        // not register that landscape.
        val info = checkNotNull(LandscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeUrl(secondGroupLandscapeId)))
        // the second group is premium, and so is every landscape of it but the first
        assertTrue(checkNotNull(info.serverInfo).isPremium)

        // the download was stored: a new repository reads the same showcase from the database
        val stored = LandscapeShowcaseRepository()
        // The new repository may start loading on its own; waiting until isShowcaseLoading is
        // false keeps readShowcaseDatabase from overlapping that work.
        pumpUntil { stored.isShowcaseLoading.not() }
        var read = false
        stored.onReadShowcaseFinished.add { read = true }
        pumpUntil {
            // A read is requested only while no read has finished and the model is still unloaded.
            // Once onReadShowcaseFinished fires, no further reads start.
            if (!read && !stored.showcaseModel.isLoaded) stored.readShowcaseDatabase()
            stored.showcaseModel.isLoaded
        }
        // Matching group ids and the same version timestamp show that the stored copy is the
        // downloaded showcase.
        assertEquals(model.groups.map { it.groupId }, stored.showcaseModel.groups.map { it.groupId })
        assertEquals(model.serverModel.versionTimestamp, stored.showcaseModel.serverModel.versionTimestamp)
    }

    companion object {
        private const val PORT = 8707

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
