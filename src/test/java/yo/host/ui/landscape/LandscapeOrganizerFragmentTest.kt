package yo.host.ui.landscape

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.organizer.LandscapeOrganizerViewModel
import app.prompt.SystemContext
import app.organizer.LandscapeViewItem
import com.squareup.picasso.Picasso
import common.Titled
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.ThreadControllers
import stubs.loadModel
import stubs.putLondon
import stubs.showFragment
import yo.lib.mp.model.YoModel
import yo.host.ui.landscape.card.LandscapeCardActivity

/**
 * The organizer screen as its activity shows it: a landscape tapped in the organizer opens the
 * landscape card on that landscape, for a result; its add menu's Browse opens a file.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerFragmentTest {

    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
        val field = SystemContext::class.java.getDeclaredField("instance")
        field.isAccessible = true
        field.set(null, null)
    }

    @Test
    fun tappedLandscapeOpensItsCard() {
        loadModel()
        SystemContext.initialize(RuntimeEnvironment.getApplication())
        // the host's start gives Picasso its instance (HostApp); once per process
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build()) }
        // a later launch: the random landscape saved is one the server gave
        YoModel.landscapeRepo.optionsJson = Json.parseToJsonElement("""{"random": {"currentId": "landscape/5t1wr0ug"}}""").jsonObject
        YoModel.landscapeManager.randomController.start()
        putLondon()

        val fragment = LandscapeOrganizerFragment()
        fragment.arguments = Bundle().apply { putString("resolvedLocationId", "2643743") }
        val activity = showFragment(fragment)

        val viewModel = ViewModelProvider(fragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        viewModel.onItemClick(0, LandscapeViewItem("native", "com.yowindow.town"))
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LandscapeCardActivity::class.java.name, started.intent.component!!.className)
        val item = LandscapeViewItem.fromJsonString(started.intent.getStringExtra("item")!!)
        assertEquals("com.yowindow.town", item.landscapeId)

        // the add menu's Browse opens any file: a landscape file (.yla) or a picture
        viewModel.onCreateLandscapeMenuItemClick(Titled(2, "Browse"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun landscapeTappedAfterTheViewIsMadeAgainOpensOneCard() {
        loadModel()
        SystemContext.initialize(RuntimeEnvironment.getApplication())
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build()) }
        putLondon()
        val fragment = LandscapeOrganizerFragment()
        fragment.arguments = Bundle().apply { putString("resolvedLocationId", "2643743") }
        val activity = showFragment(fragment)
        // the view is made again while the fragment stays, as on a return from the back stack
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()

        val viewModel = ViewModelProvider(fragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        viewModel.onItemClick(0, LandscapeViewItem("native", "com.yowindow.town"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LandscapeCardActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
