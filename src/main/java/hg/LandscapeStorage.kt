package hg

import android.content.Context
import photo.LandscapeFileStorage
import java.io.File

/**
 * The app's own folders of landscape files, by slot: 1 the landscapes the user made, 3 their
 * thumbnails, 5 files being written.
 */
class LandscapeStorage(private val context: Context) {

    fun getDirectory(slot: Int): File {
        val name = SLOT_DIRS[slot] ?: throw IllegalArgumentException("Unknown slot $slot")
        return File(context.getExternalFilesDir(null) ?: context.filesDir, name)
    }

    fun getDirPath(slot: Int): String = getDirectory(slot).absolutePath

    fun getFile(name: String, slot: Int): File = File(getDirectory(slot), name)

    /**
     * The name, or the name with the lowest number " (2)", " (3)" ... after it, whose landscape
     * file (LandscapeFileStorage.fileNameForName) isn't in the slot yet.
     */
    fun makeUniqueName(name: String, slot: Int): String {
        var result = name
        var i = 2
        while (getFile(LandscapeFileStorage.fileNameForName(result), slot).exists()) {
            result = "$name ($i)"
            i++
        }
        return result
    }

    companion object {
        private val SLOT_DIRS = mapOf(1 to "landscapes", 3 to "thumbnails", 5 to "temp")

        /**
         * The landscape files in the folder.
         */
        @JvmStatic
        fun listLandscapes(dir: File): List<File> {
            return dir.listFiles()?.filter { it.isFile && it.name.endsWith(LandscapeFileStorage.EXTENSION) } ?: emptyList()
        }

        /**
         * The power of two a bitmap decoder samples by for a size ratio: the largest one not above
         * ratio, or with roundUp the smallest one not below it (1 at least).
         */
        @JvmStatic
        fun sampleSize(ratio: Int, roundUp: Boolean): Int {
            var result = 1
            while (result * 2 <= ratio) result *= 2
            if (roundUp && result < ratio) result *= 2
            return result
        }
    }
}
