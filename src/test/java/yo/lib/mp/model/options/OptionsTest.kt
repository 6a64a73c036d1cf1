/*
 * Loads Options into YoModel and changes four settings from different option groups, then waits
 * until the saved file holds them. It then resets the in-memory values to their defaults and loads
 * again to see the saved values come back. The main looper's thread is registered with its
 * controller during the test and unregistered afterwards.
 */
package yo.lib.mp.model.options

import stubs.pumpUntil
import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.wallpaper.WallpaperOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * Options loaded (no file yet), changed, saved to options.json by the options' own save, and read
 * back from that file by a fresh load.
 */
@RunWith(RobolectricTestRunner::class)
class OptionsTest {

    private fun load(): Options {
        // The new Options is set on YoModel before its load starts.
        val options = Options()
        YoModel.options = options
        options.loadTask.start()
        pumpUntil { options.loadTask.isFinished }
        return options
    }

    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
    }

    @Test
    fun optionsChangedAreSavedAndReadBack() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        // Registers the controller for the main looper's thread; release undoes this after the
        // test.
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        val options = load()
        assertTrue(options.isLoaded)
        val search = UiOptions.Hud.LocationSearchController
        // The default value, checked before it is changed.
        assertTrue(search.isKeyboardVisible)

        GeneralOptions.gmtCorrectionMinutes = 90
        WallpaperOptions.isLocked = true
        GeneralOptions.parallax.isEnabled = false
        search.isKeyboardVisible = false
        // The test never calls a save; the loop waits until the file exists and contains the
        // keyboard key, the last option changed.
        val file = File(options.path)
        pumpUntil { file.exists() && file.readText().contains("keyboardVisible") }

        // back to the defaults in memory only, then a fresh load reads the saved file
        Options.root.readJson(null)
        // Defaults are back, so the values after the next load can only come from the file.
        assertTrue(search.isKeyboardVisible)
        assertFalse(WallpaperOptions.isLocked)
        assertTrue(GeneralOptions.parallax.isEnabled)
        load()
        assertFalse(search.isKeyboardVisible)
        assertTrue(WallpaperOptions.isLocked)
        assertFalse(GeneralOptions.parallax.isEnabled)
        assertTrue(GeneralOptions.gmtCorrectionMinutes == 90)
    }
}
