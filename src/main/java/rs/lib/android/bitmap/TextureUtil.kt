package rs.lib.android.bitmap

import android.graphics.Bitmap
import app.core.Logger
import app.bitmap2.BitmapData
import app.bitmap2.ByteTexture
import app.bitmap2.NativeBitmap
import kotlin.math.floor

object TextureUtil {
    /**
     * The native routines below work in place or into the buffer they are given. Each output array
     * must hold one entry per pixel, that is width × height.
     */
    fun convert_argb_to_rgba(argb: IntArray?, mask: Int) {
        if (argb == null) return
        // The colour bits are masked, then each pixel is written back with R in its lowest byte,
        // so the ints lie in memory as R, G, B, A bytes.
        for (i in argb.indices) {
            val pixel = argb[i] and (mask or -0x1000000)
            argb[i] = (pixel and -0xff0100) or ((pixel shr 16) and 0xff) or ((pixel and 0xff) shl 16)
        }
    }

    fun get_alpha_channel(argb: IntArray?, alpha: ByteArray?) {
        if (argb == null || alpha == null) return
        for (i in argb.indices) alpha[i] = (argb[i] ushr 24).toByte()
    }

    fun get_red_channel(argb: IntArray?, red: ByteArray?) {
        if (argb == null || red == null) return
        for (i in argb.indices) red[i] = (argb[i] shr 16).toByte()
    }

    /**
     * Converts bitmap pixel data into own RGBA order.
     */
    @JvmStatic
    fun createTexture(bitmap: Bitmap, name: String, mask: Int = 0xffffff): NativeBitmap {
        // getPixels yields ARGB ints, and convert_argb_to_rgba rewrites this same array, so the
        // array is handed to NativeBitmap after conversion.
        val pixels = getArgbPixels(bitmap);
        val timeStart = System.currentTimeMillis();
        convert_argb_to_rgba(pixels, mask);
        // Wall-clock milliseconds are turned into seconds; for example, 750 ms becomes 0.75, which
        // is above 0.5 and is logged. The analytics value is the whole seconds, floored, so 0.75
        // reports 0.0.
        val duration = (System.currentTimeMillis() - timeStart).toFloat() / 1000;
        if (duration > 0.5) {
            Logger.info("convertARGB_8888toRGBA_8888(), width=" + bitmap.width + ", height=" + bitmap.height + ", " + duration + "s");
            Logger.analyticsAssert("argb-rgba pause", "${floor(duration.toDouble())}");
        }
        return NativeBitmap.fromArray(checkNotNull(pixels), bitmap.width, bitmap.height, name);
    }

    private val ALPHA_CHANNEL_ID = 1
    val alphaChannelId: Int
        get() = ALPHA_CHANNEL_ID
    private val RED_CHANNEL_ID = 2
    val redChannelId: Int
        get() = RED_CHANNEL_ID

    /**
     * Only the alpha and red channel ids are accepted; any other value throws. The result has one
     * byte per pixel in GRAYSCALE format, at the bitmap's size.
     */
    fun createChannelTexture(bitmap: Bitmap, channelId: Int, name: String?): ByteTexture {
        val data: ByteArray?
        data = if (channelId == ALPHA_CHANNEL_ID) {
            extractAlphaChannel(bitmap)
        } else if (channelId == RED_CHANNEL_ID) {
            extractRedChannel(bitmap)
        } else {
            throw RuntimeException("Unexpected channel id=$channelId")
        }
        val width = bitmap.width
        val height = bitmap.height
        return ByteTexture.fromBytes(data, width, height, BitmapData.PixelFormat.GRAYSCALE, name)
    }

    fun getArgbPixels(bitmap: Bitmap): IntArray? {
        val w = bitmap.width
        val h = bitmap.height
        // One int per pixel, with stride w and no offset, so the rows are packed. A 100×50 bitmap
        // fills 5000 entries.
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        return argb
    }

    /**
     * Returns array of bytes where each value in stand for the alpha value of the pixel
     */
    fun extractAlphaChannel(bitmap: Bitmap): ByteArray? {
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        // One byte per pixel, filled natively from the matching ARGB ints.
        val alpha = ByteArray(w * h)
        get_alpha_channel(argb, alpha)
        return alpha
    }

    /**
     * Returns array of bytes where each value in stand for the red channel value of the pixel
     */
    fun extractRedChannel(bitmap: Bitmap): ByteArray? {
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        val red = ByteArray(w * h)
        get_red_channel(argb, red)
        return red
    }
}
