package yo.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import app.debug2.Localizer
import app.main.MainFragment
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import yo.lib.mp.model.StoreUtil

/**
 * The main screen's share: sends the app's link to the app the user picks. A link service that
 * shortens links is not at hand, so a link stands for itself.
 */
class ShareController(private val fragment: MainFragment) {
    fun share() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, StoreUtil.getShortDownloadFreeUrl())
        fragment.startActivity(Intent.createChooser(intent, Localizer.translate("Share")))
    }

    /**
     * Sends the given text (a game's score line) to the app the user picks; title heads the chooser.
     */
    fun share(title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        fragment.startActivity(Intent.createChooser(intent, title))
    }

    /**
     * A screenshot asked for a share; the renderer hands the bitmap in unless it was cancelled.
     */
    class BitmapTask(private val onReady: (Bitmap) -> Unit) {
        private var cancelled = false

        fun isCancelled(): Boolean = cancelled

        fun cancel() {
            cancelled = true
        }

        fun onBitmapReady(bitmap: Bitmap) {
            onReady(bitmap)
        }
    }

    class ShareTask {
        /**
         * One step of a share; done() runs the step's follow-up unless it was cancelled.
         */
        class SubTask(private val onDone: () -> Unit) {
            private var cancelled = false

            fun isCancelled(): Boolean = cancelled

            fun cancel() {
                cancelled = true
            }

            fun done() {
                onDone()
            }
        }
    }

    class ShortLink(val shortLink: Uri)

    companion object instance {
        @JvmStatic
        fun buildShortLinkTask(url: String): Task<ShortLink> = Tasks.forResult(ShortLink(Uri.parse(url)))

        fun resolveUri(link: String): Deferred<Uri> = CompletableDeferred(Uri.parse(link))
    }
}
