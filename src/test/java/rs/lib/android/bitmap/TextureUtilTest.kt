/*
 * Checks how TextureUtil copies an ARGB_8888 bitmap into a texture's buffer. A full texture keeps
 * one Int per pixel in RGBA byte order, and a channel texture keeps one byte per pixel from the
 * chosen channel. bitmapOf builds a one-row bitmap from packed ARGB ints, and setUp registers a
 * main-looper controller for the test thread before each test.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.IntBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

@RunWith(RobolectricTestRunner::class)
class TextureUtilTest {

    @Before
    fun setUp() {
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        ThreadControllers.register(main, Thread.currentThread())
    }

    private fun bitmapOf(vararg argb: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(argb.size, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(argb, 0, argb.size, 0, 0, argb.size, 1)
        return bitmap
    }

    @Test
    fun createTextureLaysPixelsOutAsRgbaBytesInPixelOrder() {
        val bitmap = bitmapOf(0xff112233.toInt(), 0xff445566.toInt())
        val buffer = TextureUtil.createTexture(bitmap, "test").getBuffer() as IntBuffer
        // The buffer's position is not assumed to be at the start, so rewind makes get read from
        // index 0.
        val pixels = IntArray(2).also { buffer.rewind(); buffer.get(it) }
        // little-endian ints 0xAABBGGRR lie in memory as R, G, B, A
        assertArrayEquals(intArrayOf(0xff332211.toInt(), 0xff665544.toInt()), pixels)
    }

    @Test
    fun channelTextureTakesOneBytePerPixel() {
        val bitmap = bitmapOf(0xff112233.toInt(), 0xff445566.toInt())
        // The red byte of 0xff112233 is 0x11 and that of 0xff445566 is 0x44, one byte each in
        // pixel order.
        val red = TextureUtil.createChannelTexture(bitmap, TextureUtil.redChannelId, "test").getBuffer() as ByteBuffer
        assertArrayEquals(byteArrayOf(0x11, 0x44), ByteArray(2).also { red.rewind(); red.get(it) })
    }
}
