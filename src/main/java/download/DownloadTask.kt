package download

import app.core.TimeUtils
import app.debug2.Localizer
import network.HttpClientProvider
import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.file.PathUtils
import rs.lib.mp.task.CoroutineTask
import java.io.File
import java.io.IOException

/**
 * Downloads url into dirPath under the url's file name; resultFile is set once the file is
 * complete. The body goes to a ".part" file first, so a broken download leaves no file under the
 * final name.
 */
class DownloadTask(val url: String, private val dirPath: String) : CoroutineTask(TimeUtils.getGlobalScope()) {
    var manual = false
    var resultFile: LocalDirectory? = null
        private set

    override fun doRun() {
        val dir = File(dirPath)
        val file = File(dir, checkNotNull(PathUtils.getFileName(url)))
        val partFile = File(dir, file.name + ".part")
        try {
            dir.mkdirs()
            val request = Request.Builder().url(url).build()
            HttpClientProvider.getClient().newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    errorFinish(RsError("loadError", Localizer.translate("Error"), "HTTP ${response.code}, url=$url"))
                    return
                }
                partFile.outputStream().use { body.byteStream().copyTo(it) }
            }
            if (!partFile.renameTo(file)) {
                throw IOException("rename failed, file=$file")
            }
            resultFile = LocalDirectory(file.absolutePath)
        } catch (e: IOException) {
            partFile.delete()
            errorFinish(RsError("loadError", Localizer.translate("Error"), e.message))
        }
    }

    override fun toString(): String = "DownloadTask, url=$url"
}
