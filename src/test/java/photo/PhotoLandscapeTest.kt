package photo

import android.graphics.Bitmap
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sky.LandscapeTestHost
import yo.lib.mp.gl.landscape.core.LandscapeOpenTask
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A photo landscape file opened as the app opens a landscape id: its photo view by day, its night
 * view once the sun is down.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoLandscapeTest {
    private lateinit var t: LandscapeTestHost

    @Before
    fun setUp() {
        t = LandscapeTestHost()
    }

    @After
    fun tearDown() {
        t.dispose()
    }

    /**
     * The photo's files are read off the main thread, and the views' fade runs on the wall clock,
     * so each step also waits sleepMs of real time.
     */
    private fun pump(ms: Long, sleepMs: Long) {
        repeat((ms / 100).toInt()) {
            Thread.sleep(sleepMs)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun theNightViewShowsOnceTheSunIsDown() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "pond.yla")
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            zip.write("""{"name": "Pond", "type": "picture", "width": 640, "height": 480,
                "views": [{"id": "night", "width": 640, "height": 480}]}""".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, zip)
        }
        t.setHour(12f)
        LandscapeOpenTask(t.host, "file://" + file.absolutePath).start()
        pump(4000, 20)
        val landscape = t.host.landscape as PhotoLandscape
        val day = landscape.getLandscapeView() as PhotoLandscapeView
        assertNull(day.info.id)
        assertEquals(640, day.width)

        t.setHour(23f)
        pump(3000, 100)
        val night = landscape.getLandscapeView() as PhotoLandscapeView
        assertEquals(LandscapeViewInfo.ID_NIGHT, night.info.id)
    }
}
