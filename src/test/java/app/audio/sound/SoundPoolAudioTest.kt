/*
 * Drives SoundPoolAudio against Robolectric's ShadowSoundPool, with the main looper registered as
 * the main thread controller so posted work runs when the looper idles. The play helper starts a
 * sound, idles, marks its path loaded, idles again and returns the pool's recorded playbacks, so
 * each check sees what reached the pool after loading. The tests cover the pan and volume split,
 * loading an asset URL once, and zero volume playing nothing.
 */
package app.audio.sound

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.graphics.math.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSoundPool
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

@RunWith(RobolectricTestRunner::class)
class SoundPoolAudioTest {
    private val manager = SoundManager("sounds")
    private lateinit var audio: SoundPoolAudio

    @Before
    fun setUp() {
        // The controller is set and registered before SoundPoolAudio is built, and the looper is
        // idled afterwards, so any work the constructor posts has run before a test starts.
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.mainThreadController = main
        ThreadControllers.register(main, Thread.currentThread())
        audio = SoundPoolAudio(manager)
        ShadowLooper.idleMainLooper()
    }

    private fun play(path: String, volume: Float, pan: Float): List<ShadowSoundPool.Playback> {
        audio.startSound(path, volume, pan, 0)
        ShadowLooper.idleMainLooper()
        val pool = shadowOf(audio.getPool())
        // ShadowSoundPool reports a load only when told, so the path is marked loaded here before
        // the second idle lets the playback through.
        pool.notifyPathLoaded(path, true)
        ShadowLooper.idleMainLooper()
        return pool.getPathPlaybacks(path)
    }

    @Test
    fun panSplitsTheVolumeScaledByTheManagerVolume() {
        manager.setVolume(0.5f)
        val playback = play("/sounds/duck.mp3", 0.8f, 0.5f).single()
        // 0.8 × 0.5 is 0.4; left is 0.4 × (1 − 0.5) / 2 = 0.1 and right is 0.4 × (1 + 0.5) / 2 =
        // 0.3.
        assertEquals(0.1f, playback.leftVolume, 1e-6f)
        assertEquals(0.3f, playback.rightVolume, 1e-6f)
    }

    @Test
    fun anAssetUrlLoadsItsSampleOnce() {
        // AppHolder gets the application before this second SoundPoolAudio is built; assertSame
        // then requires the second call to return the same sound object rather than a new load.
        AppHolder.application = RuntimeEnvironment.getApplication()
        val assetAudio = SoundPoolAudio(SoundManager("sound"))
        ShadowLooper.idleMainLooper()
        val sound = assetAudio.getOrLoadSound("assets://yolib/cat-01.mp3")
        assertSame(sound, assetAudio.getOrLoadSound("assets://yolib/cat-01.mp3"))
    }

    @Test
    fun soundsOffPlaysNothing() {
        manager.setVolume(0f)
        assertTrue(play("/sounds/frog.mp3", 1f, 0f).isEmpty())
    }
}
