/*
 * Builds the intents for sharing a saved landscape and for picking a photo. createShareBundle
 * turns the landscape's location into a stream URI inside a Bundle. createShareIntent copies that
 * bundle into a send intent with a subject and plain and HTML text, then wraps it in a chooser.
 */
package stream

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.debug2.Localizer
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo

fun createShareIntent(bundleWithStreams: Bundle): Intent {
    val chooserTitle = Localizer.translate("Share")
    val subject = (Localizer.translate("YoWindow Weather") + " | " + Localizer.translate("Landscape"))
    val text = Localizer.translate("YoWindow Weather app required to open the landscape.") + "\n" +
            Localizer.translate("Download YoWindow Weather") + " https:" +
    "//download.example/app\n"
    val htmlText = Localizer.translate("YoWindow Weather app required to open the landscape.") + "\n" +
    "<br/>" + "<a href=\"https://" + "download.example/app\">Download Nimbus Sky</a>\n<br/>"
    val intent = Intent()
    intent.putExtras(bundleWithStreams)
    intent.action = Intent.ACTION_SEND
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    // Receiving apps match against this custom MIME type.
    intent.type = "application/yowindow"
    intent.putExtra(Intent.EXTRA_TEXT, text)
    intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText)
    // NEW_TASK opens the app that takes the share in its own task; the chooser itself is started
    // for a result.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val shareIntent = Intent.createChooser(intent, chooserTitle)
    return shareIntent
}

/**
 * A local path wins over a content-URI id; with neither, the bundle is returned empty and the
 * share carries no stream.
 */
fun createShareBundle(context: Context, landscapeInfo: LandscapeInfo, authority: String?): Bundle {
    val bundle = Bundle()
    var uri: Uri? = null

    val path = landscapeInfo.localPath
    if (path != null) {
        val file = File(path)
        // Before Android N a file URI can be shared directly. From N on, exposing one throws
        // FileUriExposedException, so a FileProvider URI is built instead, and authority must then
        // be non-null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file)
        } else {
            uri = FileProvider.getUriForFile(context, authority ?: error("Required value was null."), file)
        }
    } else if (landscapeInfo.isContentUri) {
        // For content-URI landscapes the id itself holds the URI string.
        uri = Uri.parse(landscapeInfo.id)
    }
    if (uri != null) bundle.putParcelable(Intent.EXTRA_STREAM, uri)
    return bundle
}

fun createPhotoPickerIntent(): Intent {
    var pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    var intent = Intent.createChooser(
        pickIntent,
        Localizer.translate("Photo source")
    )
    // An empty array adds no targets beyond those that handle the pick intent.
    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>())
    return intent
}
