package stubs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The photo editor's outside world: the sky inference server answers, through the app's HTTP
 * client, that the upper half of a picture is sky; gives back a 64 x 48 picture in the app's cache,
 * as a picker hands one.
 */
fun pictureWithSkyAnswer(): File {
    val mask = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
    for (y in 0 until 4) for (x in 0 until 8) mask.setPixel(x, y, Color.WHITE)
    val maskBytes = ByteArrayOutputStream().also { mask.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    HttpClientProvider.setClient(OkHttpClient.Builder().addInterceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(maskBytes.toResponseBody("image/png".toMediaType())).build()
    }.build())
    val picture = File(RuntimeEnvironment.getApplication().cacheDir, "picture.jpg")
    picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return picture
}

/**
 * The first save asks for a storage folder: a finger on the storage dialog's Next, and the system's
 * folder picker answers with the folder of the [FolderDocumentsProvider] installed before.
 */
fun pickStorageFolder(editor: Activity) {
    pumpUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
    pumpUntil { shadowOf(editor).peekNextStartedActivityForResult() != null }
    val picker = shadowOf(editor).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
    shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.treeUri))
}
