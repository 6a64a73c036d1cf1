package app.bitmap2

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Bitmaps turned upright: photos by their EXIF rotation, GL frames read back from the screen.
 */
object BitmapRotation {
    /**
     * The bitmap rotated clockwise by degrees (0, 90, 180 or 270). The source is recycled when a new
     * bitmap is made; 0 returns the source itself.
     */
    @JvmStatic
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix()
        matrix.setRotate(degrees.toFloat())
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (result !== bitmap) bitmap.recycle()
        return result
    }

    /**
     * Reads a rectangle of the current GL framebuffer (x, y from its bottom-left corner) into a
     * bitmap with its top row first. Runs on the GL thread.
     */
    @JvmStatic
    fun capture(x: Int, y: Int, width: Int, height: Int): Bitmap {
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        buffer.rewind()
        bitmap.copyPixelsFromBuffer(buffer)
        val flip = Matrix()
        flip.preScale(1f, -1f)
        val result = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false)
        if (result !== bitmap) bitmap.recycle()
        return result
    }
}
