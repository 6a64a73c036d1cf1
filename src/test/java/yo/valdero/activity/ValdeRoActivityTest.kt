package yo.valdero.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import app.landscape.share.LandscapeIntents
import app.valdero.preview.PreviewFragment
import eraser.EraserViewModel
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
import stubs.pickStorageFolder
import stubs.picture
import stubs.useWeatherServer
import stubs.StartsApp
import stubs.loadHostModel
import stubs.startProviders
import stubs.pumpUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestIo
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
        assertNull(ViewModelProvider(noSky).get(EraserViewModel::class.java).photoData!!.mask)
        noSky.onBackPressed()

        val activity = openEditor(picture("picture.jpg", sky = true))
        val model = ViewModelProvider(activity).get(EraserViewModel::class.java)
        pumpUntil { model.photoData?.mask != null }
        activity.findViewById<View>(R.id.crop_view_container).findViewById<Button>(R.id.button).performClick()
        // the first save asks for a storage folder
        pickStorageFolder(activity)
        // the saved landscape is previewed, its sky the app's, until the user goes back
        pumpUntil { !model.isSaving }
        val preview = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreviewFragment
        assertEquals(PreviewFragment.Mode.MODE_PREVIEW, preview.mode)
        activity.onBackPressed()
        pumpUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = LandscapeIntents.parseOpenResult(shadowOf(activity).resultIntent)
        assertTrue(result.success)
        // the organizer finds the new landscape among the app's landscapes
        assertNotNull(LandscapeInfoCollection.get(result.landscapeId!!))
        val saved = checkNotNull(File(folder, "YoWindow/my").listFiles()).single()
        ZipFile(saved).use { zip ->
            val manifest = LandscapeManifestIo.loadJson(zip.getInputStream(zip.getEntry("landscape.ywlj")))
            assertTrue(manifest.defaultView.wantSky)
            val crop = checkNotNull(manifest.getOrientationInfo(1))
            assertEquals(32f, crop.pivot.x)
            assertEquals(64f, crop.undisclosedSize.width)
            // the service's mask: the sky above, the ground below
            val mask = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png")))
            assertEquals(255, Color.alpha(mask.getPixel(32, 4)))
            assertEquals(0, Color.alpha(mask.getPixel(32, 40)))
        }
    }
}
