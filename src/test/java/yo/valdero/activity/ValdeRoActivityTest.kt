package yo.valdero.activity

import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.landscape.share.LandscapeIntents
import app.valdero.preview.PreviewFragment
import eraser.EraserViewModel
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.FolderDocumentsProvider
import stubs.StartsApp
import stubs.loadHostModel
import stubs.startProviders
import stubs.pumpUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestIo
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile

/**
 * A picture made into a photo landscape through the editor's own screens, as the organizer opens
 * it: the editor asks the sky inference server for the picture's sky (the server's answer is the
 * test's), the user accepts the crop, the landscape is saved with the sky mask and the crop and
 * previewed, and the editor answers with it.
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
        loadHostModel()
        // the inference server's answer: the upper half of the picture is sky
        val mask = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        for (y in 0 until 4) for (x in 0 until 8) mask.setPixel(x, y, Color.WHITE)
        val maskBytes = ByteArrayOutputStream().also { mask.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        HttpClientProvider.setClient(OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(maskBytes.toResponseBody("image/png".toMediaType())).build()
        }.build())
        val picture = File(app.cacheDir, "picture.jpg")
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // the organizer's intent (LandscapeOrganizerFragment.startValdeRo) reaches the editor
        val intent = Intent("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO").setPackage(app.packageName).setData(Uri.fromFile(picture))
        assertEquals(ValdeRoActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(ValdeRoActivity::class.java, intent).setup().get()
        val model = ViewModelProvider(activity).get(EraserViewModel::class.java)
        pumpUntil { model.photoData?.mask != null }
        activity.findViewById<View>(R.id.crop_view_container).findViewById<Button>(R.id.button).performClick()
        // the first save asks for a storage folder: the storage dialog's Next opens the system's
        // folder picker, whose answer is the storage provider's folder
        val folder = FolderDocumentsProvider.install()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.treeUri))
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
            assertNotNull(zip.getEntry("mask.png"))
        }
    }
}
