package utils

import android.media.ExifInterface
import java.io.InputStream

/**
 * Reads a photo's EXIF orientation, as the clockwise rotation in degrees (0, 90, 180, 270) that
 * turns the stored image upright.
 */
object ExifReader {
    /**
     * The rotation the stream's EXIF data asks for; 0 where it names none. The stream is read but
     * not closed.
     */
    @JvmStatic
    fun readOrientation(stream: InputStream): Int {
        val orientation = ExifInterface(stream).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
