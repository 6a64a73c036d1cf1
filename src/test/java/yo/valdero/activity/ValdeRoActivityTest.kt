package yo.valdero.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import app.landscape.share.LandscapeIntents
import obrorio.ObroRioGlView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.FolderDocumentsProvider
import stubs.cropDone
import stubs.cropFrame
import stubs.editorModel
import stubs.leavePreview
import stubs.savedManifest
import stubs.tap
import stubs.viewTree
import stubs.pickStorageFolder
import stubs.picture
import stubs.useWeatherServer
import stubs.StartsApp
import stubs.loadHostModel
import stubs.startProviders
import stubs.pumpUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.io.File
import java.util.zip.ZipFile

/**
 * A picture made into a photo landscape through the editor's own screens, as the organizer opens
 * it: the editor asks the sky mask service (the stand-in server, at the address the app's settings
 * give) for the picture's sky, the user accepts the crop, the landscape is saved with the service's
 * sky mask and the crop (in the storage folder that its first save asks for) and previewed, and the
 * editor answers with it. A picture in which the service finds no sky keeps its own, and the user
 * is told why.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class ValdeRoActivityTest {
    @Test
    fun aPictureIsErasedCroppedAndSavedAsAPhotoLandscape() {
        val app = RuntimeEnvironment.getApplication()
        startProviders()
        shadowOf(Looper.getMainLooper()).idle()
        // the editor is opened from the organizer, once the host's model stands
        useWeatherServer()
        loadHostModel()
        val folder = FolderDocumentsProvider.install()
        fun openEditor(picture: File): ValdeRoActivity {
            // the organizer's intent (LandscapeOrganizerFragment.startValdeRo) reaches the editor
            val intent = Intent("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO").setPackage(app.packageName).setData(Uri.fromFile(picture))
            assertEquals(ValdeRoActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
            return Robolectric.buildActivity(ValdeRoActivity::class.java, intent).setup().get()
        }

        val noSky = openEditor(picture("ground.jpg", sky = false))
        pumpUntil { ShadowToast.getTextOfLatestToast() == "Error: no_sky" }
        assertNull(editorModel(noSky).photoData!!.mask)
        noSky.onBackPressed()

        val activity = openEditor(picture("picture.jpg", sky = true))
        pumpUntil { editorModel(activity).photoData?.mask != null }
        // the crop frame shows the picture with its sky cut out, the app's sky behind it
        cropFrame(activity)
        assertTrue(viewTree(activity.window.decorView).filterIsInstance<ObroRioGlView>().single().isShown)
        tap(cropDone(activity))
        // the first save asks for a storage folder; the saved landscape is previewed, its sky the
        // app's, until the user goes back
        pickStorageFolder(activity)
        leavePreview(activity)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = LandscapeIntents.parseOpenResult(shadowOf(activity).resultIntent)
        assertTrue(result.success)
        // the organizer finds the new landscape among the app's landscapes
        assertNotNull(LandscapeInfoCollection.get(result.landscapeId!!))
        val saved = checkNotNull(File(folder, "YoWindow/my").listFiles()).single()
        val manifest = savedManifest(saved)
        assertTrue(manifest.defaultView.wantSky)
        // the crop keeps the middle of the picture, in the frame's shape: all its rows, part of
        // its width
        val crop = checkNotNull(manifest.getOrientationInfo(1))
        assertEquals(32f, crop.pivot.x)
        assertEquals(48f, crop.undisclosedSize.height)
        assertTrue(crop.undisclosedSize.width < 64f)
        // the service's mask: the sky above, the ground below
        val mask = ZipFile(saved).use { BitmapFactory.decodeStream(it.getInputStream(it.getEntry("mask.png"))) }
        assertEquals(255, Color.alpha(mask.getPixel(32, 4)))
        assertEquals(0, Color.alpha(mask.getPixel(32, 40)))
    }
}
