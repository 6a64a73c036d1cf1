/*
 * Drives EraserViewModel through its callbacks, onPhotoLoaded and onSaveResult, and waits for each
 * with pumpUntil, since loading and saving report back later rather than on return. Before any
 * load, each test sets the application on AppHolder, initializes SystemContext and registers a
 * HandlerThreadController for the main looper's thread. After each test, release takes both away
 * again. The first test follows one picture from a scaled load, through a sky mask and a save into
 * a zip, to a reopen with PhotoLoadTask. The second checks that an EXIF rotation swaps the loaded
 * photo's sides.
 */
package eraser

import stubs.pumpUntil
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.prompt.SystemContext
import hg.LandscapeStorage
import hg.PhotoData
import loading.PhotoLoadTask
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.event.Event2
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestIo
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile

/**
 * A photo landscape made from a picture, as the editor's model makes it: the picture loaded, a sky
 * mask applied, the landscape saved under the next free name and its file read back by the app.
 */
@RunWith(RobolectricTestRunner::class)
class EraserViewModelTest {

    /**
     * Runs after each test and undoes what the test set up, so no controller stays registered for
     * the main looper's thread once the test ends.
     */
    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
        // the system context is the process's single one: the next test class starts without it
        val field = SystemContext::class.java.getDeclaredField("instance")
        // The field is private, so it must be made accessible before it is written; the null
        // receiver works because the field is static.
        field.isAccessible = true
        field.set(null, null)
    }

    @Test
    fun photoLandscapeIsMadeFromAPictureSavedAndReadBack() {
        val context = RuntimeEnvironment.getApplication()
        AppHolder.application = context
        SystemContext.initialize(context)
        // Work that the model posts through this controller goes to the main looper, the same
        // looper the test pumps while it waits.
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        // "p1" is taken already, so the new landscape gets the next free name
        val landscapes = LandscapeStorage(context).getDirectory(1)
        landscapes.mkdirs()
        // One byte is enough for the file to exist, so the name p1 counts as taken.
        File(landscapes, "p1.yla").writeBytes(ByteArray(1))

        val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.GREEN)
        // The JPEG bytes are kept so they can be compared byte for byte with the photo.jpg entry
        // after the save.
        val pictureBytes = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val pictureFile = File(context.cacheDir, "picture.jpg")
        pictureFile.writeBytes(pictureBytes)
        val info = LandscapeInfo("#temp")
        info.manifest = LandscapeManifest().apply { type = "picture" }

        val model = EraserViewModel()
        model.photoData = PhotoData(info, Uri.fromFile(pictureFile))
        var loaded: PhotoData? = null
        model.onPhotoLoaded = { loaded = it }
        // The 64 x 48 picture is loaded at width 32, keeping its 4:3 ratio, so the photo is 32 x
        // 24.
        model.startPhotoLoad(32, true)
        pumpUntil { loaded != null }
        val photo = checkNotNull(loaded!!.photo)
        assertEquals(32, photo.width)
        assertEquals(24, photo.height)

        // the sky mask, as the inference server sends it, is fitted to the photo
        EraserViewModel.applyServerObroRio(loaded!!, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // Nullable so that null means the callback has not fired yet; pumpUntil waits for any
        // answer, and the assertion after it then requires true.
        var saved: Boolean? = null
        model.onSaveResult = { saved = it }
        model.saveLandscape()
        pumpUntil { saved != null }
        assertTrue(saved!!)

        // The name p1 is taken, so the saved file is p2.yla, and its path is written back into
        // info.localPath.
        val file = File(landscapes, "p2.yla")
        assertEquals(file.absolutePath, info.localPath)
        ZipFile(file).use { zip ->
            val manifest = LandscapeManifestIo.loadJson(zip.getInputStream(zip.getEntry("landscape.ywlj")))
            assertEquals("p2", manifest.name)
            assertTrue(manifest.defaultView.wantSky)
            assertArrayEquals(pictureBytes, zip.getInputStream(zip.getEntry("photo.jpg")).readBytes())
        }

        // the app opens its saved landscape: photo and mask come back at the asked size
        val reopened = PhotoData.createForLandscape(LandscapeInfo("file://" + file.absolutePath).apply {
            localPath = file.absolutePath
            manifest = info.manifest
        })
        val load = PhotoLoadTask(reopened, 16, false)
        // The listener does nothing; the test reads isFinished and isSuccess on the task instead.
        load.onFinishSignal.add { _: Event2 -> }
        load.start()
        pumpUntil { load.isFinished }
        assertTrue(load.isSuccess)
        // At width 16 the 64 x 48 photo comes back 16 x 12, and the mask comes back at the same
        // height of 12.
        assertEquals(16, reopened.photo!!.width)
        assertEquals(12, checkNotNull(reopened.mask).height)
    }

    @Test
    fun aPictureTakenSidewaysIsLoadedUpright() {
        val context = RuntimeEnvironment.getApplication()
        AppHolder.application = context
        SystemContext.initialize(context)
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        val pictureFile = File(context.cacheDir, "sideways.jpg")
        pictureFile.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val exif = ExifInterface(pictureFile.absolutePath)
        // The stored pixels stay 64 x 48; only the EXIF tag says the picture is turned by 90
        // degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()

        val model = EraserViewModel()
        val info = LandscapeInfo("#temp")
        info.manifest = LandscapeManifest().apply { type = "picture" }
        model.photoData = PhotoData(info, Uri.fromFile(pictureFile))
        var loaded: PhotoData? = null
        model.onPhotoLoaded = { loaded = it }
        model.startPhotoLoad(64, true)
        pumpUntil { loaded != null }
        assertEquals(90, loaded!!.orientation)
        // With the rotation applied on load, the 64 x 48 pixels come back 48 wide and 64 high, and
        // the orientation is reported as 90.
        assertEquals(48, loaded!!.photo!!.width)
        assertEquals(64, loaded!!.photo!!.height)
    }
}
