/*
 * The setup makes one main-looper HandlerThreadController both the main thread controller and the
 * registered controller for the looper's thread, and release unregisters it. Each test writes a
 * source photo to the cache folder and builds a LandscapeInfo whose manifest carries only a name.
 * It saves through FileStorageSaver, then opens the returned file as a zip to check its entries.
 */
package storage

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import hg.PhotoData
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import java.io.File
import java.util.zip.ZipFile

/**
 * A new photo landscape saved to the app's landscape folder, and its file read back: the manifest
 * by the app's manifest reader, the photo byte for byte.
 */
@RunWith(RobolectricTestRunner::class)
class FileStorageSaverTest {
    private lateinit var context: Application

    @Before
    fun register() {
        context = RuntimeEnvironment.getApplication()
        AppHolder.application = context
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        ThreadControllers.register(main, Looper.getMainLooper().thread)
    }

    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
    }

    @Test
    fun photoLandscapeIsSavedAndReadBack() {
        val photo = File(context.cacheDir, "source.jpg")
        // The pattern is the index times 7 kept to its low 8 bits. For example, index 20 gives
        // 140, stored as -116. The varied bytes let the byte-for-byte check catch truncation or
        // reordering.
        val photoBytes = ByteArray(2000) { (it * 7).toByte() }
        photo.writeBytes(photoBytes)
        val info = LandscapeInfo("#temp")
        info.manifest = LandscapeManifestIo.loadJson("""{"name": "My Bay"}""".byteInputStream())

        val saver = FileStorageSaver(PhotoData(info, Uri.fromFile(photo)), null)
        // save gives back the written path or null, and checkNotNull fails the test on null.
        val path = checkNotNull(saver.save())
        assertTrue(saver.success)
        // The file is named from the manifest's name plus the .yla extension.
        assertEquals("My Bay.yla", File(path).name)

        ZipFile(path).use { zip ->
            val manifest = LandscapeManifestIo.loadJson(zip.getInputStream(zip.getEntry("landscape.ywlj")))
            assertEquals("My Bay", manifest.name)
            assertArrayEquals(photoBytes, zip.getInputStream(zip.getEntry("photo.jpg")).readBytes())
        }
    }

    @Test
    fun landscapeOfTheSameNameKeepsTheOtherOnesFile() {
        // two landscapes named "Trip: Alps": the second gets a name and a file of its own
        val photos = (1..2).map { n -> File(context.cacheDir, "source$n.jpg").also { it.writeBytes(ByteArray(2000) { n.toByte() }) } }
        val paths = photos.map { photo ->
            val info = LandscapeInfo("#temp")
            info.manifest = LandscapeManifestIo.loadJson("""{"name": "Trip: Alps"}""".byteInputStream())
            checkNotNull(FileStorageSaver(PhotoData(info, Uri.fromFile(photo)), null).save())
        }
        // The colon becomes an underscore in the file name, and the second save gets a " (2)"
        // suffix instead of reusing the first name.
        assertEquals(listOf("Trip_ Alps.yla", "Trip_ Alps (2).yla"), paths.map { File(it).name })
        // The first file still holds the first photo's bytes, so the second save did not overwrite
        // it.
        ZipFile(paths[0]).use { zip ->
            assertArrayEquals(photos[0].readBytes(), zip.getInputStream(zip.getEntry("photo.jpg")).readBytes())
        }
    }
}
