/*
 * Builds a Uri where a camera app can write a full-size photo, picking the scheme by Android
 * version. Below API 24 it returns a file Uri in the public Pictures directory. From API 24 on, it
 * creates a temp file through Streams and wraps it in a content Uri from the app's FileProvider
 * authority.
 */
package app.camera

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import app.services.AppServices
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import rs.lib.mp.file.Streams

object CameraPhotoUri {
  @JvmStatic
  fun createPhotoUri(context: Context): Uri? {
    // Below N a raw file Uri is returned without creating the file; the camera app writes to that
    // path itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
      return Uri.fromFile(File(dir, createFileName() + ".jpg"))
    }

    // A null temp file makes the whole call return null, so callers must handle a missing Uri.
    val photoFile = createPhotoFile(context) ?: return null
    return FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, photoFile)
  }

  private fun createPhotoFile(context: Context): File? {
    return Streams.createCameraTempFile(context, createFileName(), ".jpg")
  }

  private fun createFileName(): String {
    // Locale.US keeps the digits ASCII whatever the device locale; two calls in the same second
    // produce the same name.
    val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    return "camera_landscape_" + format.format(Date())
  }
}
