package yo.valdero.activity

import android.app.Activity
import android.view.View
import app.valdero.preview.PreviewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import stubs.editCurrentLandscape
import stubs.editorScreen
import stubs.leavePreview
import stubs.makePhotoLandscape
import stubs.openMyLandscapes
import stubs.pumpUntil
import stubs.savedManifest
import stubs.startMainScreen
import stubs.tap
import yo.app.R
import yo.host.YoWindowApplication
import yo.valdero.ui.view.PreviewPhotoView
import java.io.File

/**
 * A photo landscape's horizon, from the app's start: the picture is saved with the horizon that its
 * sky mask shows (the mask's upper half is sky), My landscapes' Horizon Level opens the editor with
 * the line there, on the photo, and the line dragged down is saved by Done.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class HorizonLevelTest {
    @Test
    fun theLineStartsOnThePhotosHorizonAndADragIsSaved() {
        val folder = FolderDocumentsProvider.install()
        val controller = startMainScreen()
        makePhotoLandscape(controller)
        val saved = File(folder, "YoWindow/my").listFiles()!!.single()
        // the 48-row picture's sky is its upper 24 rows
        assertEquals(23, savedManifest(saved).defaultView.horizonLevel)

        val request = editCurrentLandscape(openMyLandscapes(controller), "Horizon Level")
        val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, request.intent).setup().get()
        assertEquals(PreviewFragment.Mode.MODE_HORIZON_LEVEL, editorScreen(editor).mode)
        val view = editor.findViewById<PreviewPhotoView>(R.id.preview_view)
        pumpUntil { !view.photoRect.isEmpty }
        assertEquals(23f, view.getHorizonLevel())
        assertTrue(view.thumbVerticalPosition in view.photoRect.top..view.photoRect.bottom)
        drag(view, view.width / 2f, view.thumbVerticalPosition, view.width / 2f, view.thumbVerticalPosition + 60f)
        val level = view.getHorizonLevel().toInt()
        assertTrue(level > 23)
        tap(editor.findViewById<View>(R.id.bottom_container).findViewById(R.id.button))
        leavePreview(editor)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(level, savedManifest(saved).defaultView.horizonLevel)
    }
}
