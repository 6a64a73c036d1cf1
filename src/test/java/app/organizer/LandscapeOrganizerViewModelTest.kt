package app.organizer

import android.content.Intent
import android.os.Looper
import app.activity2.AllowAllPermissions
import app.activity2.ConstantFlag
import app.landscape.organizer.LandscapeOrganizerResult
import app.landscape.organizer2.putLandscapeExtras
import app.util.Bundle2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.ThreadControllers
import stubs.loadModel
import stubs.putLondon
import yo.host.ui.landscape.ViewModelFactory

/**
 * The landscape organizer's view model as its screen drives it: opened to pick a landscape for a
 * location, the landscape tapped comes back as the organizer's result, in the extras its caller
 * applies to the location.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerViewModelTest {

    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
    }

    @Test
    fun landscapePickedComesBackAsTheResult() {
        loadModel()
        putLondon()
        val args = Bundle2()
        args.putString("resolvedLocationId", "2643743")
        // In selection mode a tap picks the landscape and ends with a result, instead of only
        // showing it.
        args.putBoolean("extra_landscape_selection_mode", true)

        val viewModel = ViewModelFactory.getInstance().create(LandscapeOrganizerViewModel::class.java)
        viewModel.portraitFlag = ConstantFlag(true)
        viewModel.permissionApi = AllowAllPermissions()
        val results = ArrayList<LandscapeOrganizerResult>()
        // observeForever needs no lifecycle owner; every posted value is collected, so single()
        // below proves that exactly one result came.
        viewModel.resultState.observeForever { results.add(it) }
        viewModel.onViewCreated(args, null)
        viewModel.onItemClick(0, LandscapeViewItem("native", "com.yowindow.town"))
        // The main looper is idled so that work the tap queued on it runs before the results are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val result = results.single()
        assertEquals(10, result.resultCode)
        val intent = Intent()
        // putLandscapeExtras writes the result into an Intent as the organizer's caller would
        // receive it.
        result.putLandscapeExtras(intent)
        assertEquals("com.yowindow.town", intent.getStringExtra("selectedLandscapeId"))
    }
}
