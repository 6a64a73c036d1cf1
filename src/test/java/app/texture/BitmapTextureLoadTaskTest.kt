/*
 * Writes a 3 by 2 PNG to a temp file, loads it through BitmapTextureLoadTask on a minimal
 * RenderStage, and checks the decoded width and that BitmapManager holds that same bitmap under
 * the file's path. setUp registers a main-looper controller for the test thread and makes it the
 * main-thread controller before the stage is built, because the stage takes that controller in its
 * init. The registration is removed after each test.
 */
package app.texture

import android.os.Handler
import android.os.Looper
import app.bitmap2.BitmapManager
import app.core.AppHolder
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Manager
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

@RunWith(RobolectricTestRunner::class)
class BitmapTextureLoadTaskTest {
    /**
     * This stage never needs rendering and does nothing on init; it only gives the task a stage
     * with a thread controller.
     */
    private class TestRenderer : RenderStage("test") {
        init {
            threadController = ThreadControllers.mainThreadController
        }

        override fun createManager() = Manager(this)
        override fun onInit() {}
        override fun needsRender() = false
    }

    @Before
    fun setUp() {
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        // The current thread is bound to the controller, which runs its work on the main looper
        // that the test idles.
        ThreadControllers.register(controller, Thread.currentThread())
        ThreadControllers.mainThreadController = controller
        AppHolder.application = RuntimeEnvironment.getApplication()
    }

    @After
    fun unregisterThread() {
        // Undone so the thread's registration does not outlive this test.
        ThreadControllers.unregister(Thread.currentThread())
    }

    @Test
    fun aTextureLoadsItsBitmapThroughTheBitmapManager() {
        val file = File.createTempFile("texture", ".png")
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", file)
        val renderer = TestRenderer()
        val task = BitmapTextureLoadTask(renderer, file.absolutePath, null)

        task.start()
        // The bitmap is decoded off this thread and handed back through the main looper.
        for (i in 0 until 400) {
            if (task.isFinished) break
            shadowOf(Looper.getMainLooper()).idle()
            // 400 rounds of 5 ms bound the wait to about 2 seconds plus the idling time.
            Thread.sleep(5)
        }

        assertTrue(task.isSuccess)
        // bitmapData is expected to be set after success; !! turns a null into a failure at this
        // point.
        val bitmap = task.bitmapTexture.bitmapData!!
        assertEquals(3, bitmap.width)
        // The manager keeps the bitmap under its path for the texture that requested it.
        assertSame(bitmap, BitmapManager.getBitmapForPath(file.absolutePath))
        file.delete()
    }
}
