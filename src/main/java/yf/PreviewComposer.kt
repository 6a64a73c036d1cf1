package yf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

/**
 * Makes the photo editor's preview of a photo landscape: the photo with its sky cut out by the
 * mask, so the app's own sky shows through ([KIND_SKY]), or the whole photo ([KIND_PHOTO]).
 */
object PreviewComposer {
    const val KIND_SKY = 0
    const val KIND_PHOTO = 1

    @JvmStatic
    fun compose(kind: Int, photo: Bitmap, mask: Bitmap): Bitmap {
        val result = photo.copy(Bitmap.Config.ARGB_8888, true)
        if (kind == KIND_PHOTO) return result
        val canvas = Canvas(result)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        if (mask.width == photo.width && mask.height == photo.height) {
            canvas.drawBitmap(mask, 0f, 0f, paint)
        } else {
            canvas.drawBitmap(mask, null, android.graphics.Rect(0, 0, photo.width, photo.height), paint)
        }
        return result
    }
}
