package stubs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * A 64 x 48 JPEG picture in the app's cache, as a picker hands one ([name]): green ground in its
 * lower half, under a blue sky where [sky], else green all over. (Android's canvas draws nothing
 * under Robolectric: the JVM's own image classes draw it.)
 */
fun picture(name: String, sky: Boolean): File {
    val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
        color = if (sky) Color(135, 206, 235) else Color(34, 139, 34)
        fillRect(0, 0, 64, 24)
        color = Color(34, 139, 34)
        fillRect(0, 24, 64, 24)
    }
    return File(RuntimeEnvironment.getApplication().cacheDir, name).also { ImageIO.write(image, "jpg", it) }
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
