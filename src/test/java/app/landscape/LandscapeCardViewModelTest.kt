/*
 * Builds a LandscapeCardViewModel straight from a Bundle2 of arguments, as the card's fragment
 * would pass them. The first test registers an author landscape whose manifest declares one
 * checkbox property. It then writes the property through the view model and reads it back from the
 * landscape's custom JSON. The second test opens the card on the geo-location and walks the
 * binding dialog from open to OK. It then finishes the card and reads the binding choice from its
 * result bundle. Both tests need a main thread controller registered first, which release removes
 * again.
 */
package app.landscape

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.organizer.LandscapeViewItem
import app.util.Bundle2
import common.ActivityResultData
import common.DialogRequest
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
import stubs.putLondon
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi

/**
 * The landscape card as its fragment drives it: the card opened on an author landscape shows the
 * landscape's properties as switches, and a switch changes the landscape's option in the model;
 * on the geo-location the choice of where the landscape shows goes back with the card's result.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeCardViewModelTest {

    @After
    fun release() {
        // Removing the main looper's registration lets the next test's startThreads register a
        // controller for the same thread again.
        ThreadControllers.unregister(Looper.getMainLooper().thread)
    }

    /**
     * The view model posts through ThreadControllers, so a controller backed by the main looper's
     * handler is set as the main one and registered for that thread.
     */
    private fun startThreads() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        ThreadControllers.register(main, Looper.getMainLooper().thread)
    }

    @Test
    fun switchChangesTheLandscapeOption() {
        startThreads()
        val lights = LandscapeCheckBox()
        lights.id = "lights"
        lights.label = "Lights"
        // The default of false is what the switch starts at and what later removes the option
        // again.
        lights.default = false
        val propertiesUi = LandscapePropertiesUi()
        propertiesUi.children.add(lights)
        val info = LandscapeInfo("file:///landscapes/p1.yla")
        info.manifest = LandscapeManifest().apply { this.propertiesUi = propertiesUi }
        // Once the info is in the collection, the view model can find the landscape by the id
        // carried in the item JSON.
        LandscapeInfoCollection.put(info)
        val args = Bundle2()
        args.putString("item", LandscapeViewItem("author", info.id).toJsonString())
        args.putString("locationId", "2643743")

        val viewModel = LandscapeCardViewModel()
        // onViewCreated reads the item and location from the arguments and turns the manifest's
        // properties into propertyItems.
        viewModel.onViewCreated(args)
        val switch = viewModel.propertyItems.single() as SwitchOption
        assertEquals("Lights", switch.text)
        assertFalse(switch.isChecked)

        // The switch's index, not its id, tells the view model which property changed; here
        // "lights" is written as true into customJson.
        viewModel.onLandscapePropertyChanged(switch.index, true)
        assertEquals("true", info.customJson!!["lights"].toString())
        assertTrue((viewModel.propertyItems.single() as SwitchOption).isChecked)
        // back at its default, the option leaves the landscape's own values
        viewModel.onLandscapePropertyChanged(switch.index, false)
        assertFalse(info.customJson!!.containsKey("lights"))
    }

    @Test
    fun bindingChosenInItsDialogGoesBackWithTheResult() {
        startThreads()
        // The location has to be registered before the card opens, because the dialog names it
        // among its options.
        putLondon()
        val args = Bundle2()
        args.putString("item", LandscapeViewItem("native", "com.yowindow.village").toJsonString())
        args.putString("locationId", "2643743")
        args.putBoolean("isGeoLocation", true)
        // With isGeoLocation set and a binding type of 0, the card offers its choice of where the
        // landscape shows.
        args.putInt("bindingType", 0)
        val viewModel = LandscapeCardViewModel()
        val dialogs = ArrayList<DialogRequest>()
        // Every dialog request is kept, so dialogs.last() always shows the dialog's latest state.
        viewModel.bindingProperties.onDialogChange.add { request: DialogRequest -> dialogs.add(request) }
        var result: ActivityResultData? = null
        viewModel.onFinish = { result = it }
        viewModel.onViewCreated(args)
        // The binding properties are computed only after the arguments have been read by
        // onViewCreated.
        viewModel.updateBindingProperties()

        viewModel.bindingProperties.openDialog()
        // When the dialog opens, the selected option is the registered location, London.
        assertEquals("London", dialogs.last().options!![dialogs.last().selectedIndex].title)
        // Option 1 is chosen and then confirmed; OK hides the dialog, as the next assertion
        // checks.
        viewModel.bindingProperties.onItemSelected(1)
        viewModel.bindingProperties.onOk()
        assertFalse(dialogs.last().visible)
        // The primary action ends the card, and onFinish gets result code 10 with the chosen index
        // 1 under "bindingPropItem".
        viewModel.onPrimaryAction()
        assertEquals(10, result!!.code)
        assertEquals(1, result!!.bundle.getInt("bindingPropItem"))
    }
}
