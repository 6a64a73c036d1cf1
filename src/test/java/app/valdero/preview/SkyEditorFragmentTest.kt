package app.valdero.preview

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FolderDocumentsProvider
import stubs.StartsApp
import stubs.drag
import stubs.makePhotoLandscape
import stubs.nextRequest
import stubs.openMyLandscapes
import stubs.pumpUntil
import stubs.shownText
import stubs.startMainScreen
import stubs.tap
import stubs.tapForDialog
import yo.app.R
import yo.host.YoWindowApplication
import yo.valdero.activity.ValdeRoActivity
import java.io.File
import java.util.zip.ZipFile

/**
 * The sky editor, from the app's start: on a photo landscape whose sky the sky inference cut (the
 * upper half of the picture), the organizer's Edit Landscape and "Cut the sky yourself" open it;
 * a finger erases the sky down the middle of the picture, then restores the photo across its top,
 * and Done saves the changed mask in the landscape's file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class SkyEditorFragmentTest {
    @Test
    fun aFingersEraseAndRestoreChangeTheSavedMask() {
        val folder = FolderDocumentsProvider.install()
        val controller = startMainScreen()
        val landscapeId = makePhotoLandscape(controller)
        fun savedMask(): Bitmap = ZipFile(File(folder, "YoWindow/my").listFiles()!!.single()).use { zip ->
            zip.getInputStream(zip.getEntry("mask.png")).use { BitmapFactory.decodeStream(it) }
        }
        val before = savedMask()

        val organizer = openMyLandscapes(controller)
        val actions = tapForDialog(organizer.requireView().findViewById<View>(R.id.current_landscape_section).findViewById(R.id.menu))
        val choice = tapForDialog(shownText(actions.window!!.decorView, "Edit Landscape")!!)
        tap(shownText(choice.window!!.decorView, "Cut the sky yourself")!!)
        val request = nextRequest(controller.get())
        assertEquals(landscapeId, request.intent.data.toString())
        val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(request.intent)).setup().get()
        assertEquals("Erase the sky", editor.supportActionBar?.title)
        pumpUntil { editor.findViewById<View>(R.id.progress_view).visibility == View.GONE }

        // the 64 x 48 picture fitted into the view, centred: a point of the picture in the view
        val view = editor.findViewById<View>(R.id.sky_eraser_view)
        val scale = minOf(view.width / 64f, view.height / 48f)
        fun x(px: Float) = (view.width - 64 * scale) / 2 + px * scale
        fun y(py: Float) = (view.height - 48 * scale) / 2 + py * scale
        drag(view, x(32f), y(0f), x(32f), y(47f))
        tap(editor.findViewById(R.id.restore_button))
        drag(view, x(0f), y(4f), x(63f), y(4f))
        tap(editor.findViewById(R.id.button))
        pumpUntil { editor.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(landscapeId, shadowOf(editor).resultIntent.data.toString())
        val after = savedMask()
        // the ground down the middle is sky now; the sky across the top is the photo's again
        assertEquals(listOf(0, 255, 255, 0), listOf(before.getPixel(32, 40), after.getPixel(32, 40), before.getPixel(10, 4), after.getPixel(10, 4)).map { Color.alpha(it) })
    }
}
