/*
 * Background coroutine task that builds one landscape thumbnail file from a URI at the requested
 * size. The result is published in outputFile.
 */
package app.landscape.thumbnail

import android.net.Uri
import app.core.TimeUtils
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

class ThumbnailTask(
    private val uri: Uri,
    private val width: Int,
    private val height: Int,
    private val landscapeInfo: LandscapeInfo,
    private val thumbnailPath: String
) : CoroutineTask(TimeUtils.getGlobalScope()) {
    /**
     * Null until doRun finishes, and it keeps whatever createThumbnail returned.
     */
    var outputFile: File? = null
        private set
    public override fun doRun() {
        val result = LandscapeThumbnailHelper().createThumbnail(
            uri = uri,
            landscapeInfo = landscapeInfo,
            outWidth = width,
            outHeight = height,
            thumbnailPath = thumbnailPath
        )
        outputFile = result
    }
}
