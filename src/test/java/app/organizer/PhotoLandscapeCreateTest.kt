/*
 * Follows a photo from pick to landscape. The picture's activity result makes the view model
 * request the editor, with the picture's content uri carried as the request's label. A picture
 * landscape is then stored under an id built from a local path. The editor's result naming that id
 * makes the organizer post it as its result. Both the requests and the results are gathered
 * through observeForever, and the main looper is idled after each step, so the values the view
 * model posts are read only after its queued work has run.
 */
package app.organizer

import android.content.Intent
import android.os.Looper
import app.activity2.AllowAllPermissions
import app.activity2.ConstantFlag
import app.landscape.organizer.LandscapeOrganizerResult
import app.landscape.organizer2.putLandscapeExtras
import app.util.Bundle2
import com.squareup.picasso.Picasso
import common.ActivityRequest
import eraser.LandscapeResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.ThreadControllers
import stubs.loadModel
import stubs.putLondon
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * A picture picked in the organizer's Photos goes to the photo editor, and the landscape the
 * editor saves comes back as the organizer's result: the location's new landscape.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoLandscapeCreateTest {

    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
    }

    @Test
    fun pickedPictureBecomesTheLocationsLandscape() {
        loadModel()
        // the host's start gives Picasso its instance (HostApp); once per process
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build()) }
        putLondon()
        val args = Bundle2()
        args.putString("resolvedLocationId", "2643743")
        val viewModel = ViewModelFactory.getInstance().create(LandscapeOrganizerViewModel::class.java)
        viewModel.portraitFlag = ConstantFlag(true)
        viewModel.permissionApi = AllowAllPermissions()
        val requests = ArrayList<ActivityRequest>()
        viewModel.activityRequestState.observeForever { requests.add(it) }
        val results = ArrayList<LandscapeOrganizerResult>()
        viewModel.resultState.observeForever { results.add(it) }
        viewModel.onViewCreated(args, null)
        // Idling lets the view model finish opening before the picked picture arrives.
        shadowOf(Looper.getMainLooper()).idle()

        // The view model answers the picked picture with a new activity request, so the last
        // request observed is the editor's.
        viewModel.onActivityResult(ActivityRequest(3, 10).apply { label = "content://media/external/images/media/7" })
        val editor = requests.last()
        assertEquals(9, editor.code)
        assertEquals("content://media/external/images/media/7", editor.label)

        val id = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath("/data/landscapes/photo.yla")
        // The landscape is put with a picture manifest and the collection is applied before the
        // editor reports the id, so the id already has an entry in the collection.
        LandscapeInfoCollection.put(LandscapeInfo(id).apply { manifest = LandscapeManifest().apply { type = "picture" } })
        LandscapeInfoCollection.apply()
        // The editor's result is answered under the same code the editor was requested with, and
        // success is set.
        viewModel.onValdeRoResult(editor.code, LandscapeResult().apply { landscapeId = id; success = true })
        shadowOf(Looper.getMainLooper()).idle()

        val result = results.last()
        assertEquals(10, result.resultCode)
        val intent = Intent()
        result.putLandscapeExtras(intent)
        // The extras carry the id the editor saved, not a bundled landscape's id.
        assertEquals(id, intent.getStringExtra("selectedLandscapeId"))
    }
}
