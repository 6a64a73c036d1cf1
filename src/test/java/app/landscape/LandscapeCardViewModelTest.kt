package app.landscape

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.organizer.LandscapeViewItem
import app.util.Bundle2
import common.SwitchOption
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi

/**
 * The landscape card as its fragment drives it: the card opened on an author landscape shows the
 * landscape's properties as switches, and a switch changes the landscape's option in the model.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeCardViewModelTest {

    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
    }

    @Test
    fun switchChangesTheLandscapeOption() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        val lights = LandscapeCheckBox()
        lights.id = "lights"
        lights.label = "Lights"
        lights.default = false
        val propertiesUi = LandscapePropertiesUi()
        propertiesUi.children.add(lights)
        val info = LandscapeInfo("file:///landscapes/p1.yla")
        info.manifest = LandscapeManifest().apply { this.propertiesUi = propertiesUi }
        LandscapeInfoCollection.put(info)
        val args = Bundle2()
        args.putString("item", LandscapeViewItem("author", info.id).toJsonString())
        args.putString("locationId", "2643743")

        val viewModel = LandscapeCardViewModel()
        viewModel.onViewCreated(args)
        val switch = viewModel.propertyItems.single() as SwitchOption
        assertEquals("Lights", switch.text)
        assertFalse(switch.isChecked)

        viewModel.onLandscapePropertyChanged(switch.index, true)
        assertEquals("true", info.customJson!!["lights"].toString())
        assertTrue((viewModel.propertyItems.single() as SwitchOption).isChecked)
        // back at its default, the option leaves the landscape's own values
        viewModel.onLandscapePropertyChanged(switch.index, false)
        assertFalse(info.customJson!!.containsKey("lights"))
    }
}
