package lg

import android.graphics.Bitmap
import android.graphics.Color
import app.core.TimeUtils
import hg.PhotoData
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent

/**
 * Works out a photo landscape's horizon level from its sky mask: the lowest row of the photo that
 * is at least half sky. The level goes into the landscape's default view, in full-photo pixels.
 * Without a mask, or with no such row, the level is the middle of the photo.
 */
class HorizonLevelLoadTask(data: PhotoData?) : CoroutineTask(TimeUtils.getGlobalScope()) {
    private val photoData = checkNotNull(data)
    private var level = -1

    override fun doRun() {
        level = levelOf(photoData)
    }

    override fun doFinish(e: TaskEvent) {
        if (!isSuccess()) return
        val info = checkNotNull(photoData.landscapeInfo)
        val manifest = info.manifest.copy()
        manifest.defaultView.horizonLevel = level
        info.manifest = manifest
    }

    companion object {
        /** The photo's horizon level, in full-photo pixels, as the class comment tells. */
        @JvmStatic
        fun levelOf(photoData: PhotoData): Int {
            val photo = checkNotNull(photoData.photo)
            val row = photoData.mask?.let { findHorizonRow(it) } ?: -1
            val previewLevel = if (row < 0) photo.height / 2 else row
            return previewLevel * maxOf(1, photoData.sampleSize)
        }

        /**
         * The lowest row in which at least half the pixels are sky (opaque in the mask), or -1.
         */
        @JvmStatic
        fun findHorizonRow(mask: Bitmap): Int {
            val width = mask.width
            val pixels = IntArray(width)
            for (y in mask.height - 1 downTo 0) {
                mask.getPixels(pixels, 0, width, 0, y, width, 1)
                val sky = pixels.count { Color.alpha(it) > 127 }
                if (sky * 2 >= width) return y
            }
            return -1
        }
    }
}
