/*
 * Plays a short sound through Android's SoundPool, keeping a sample id for the loaded sound and a
 * stream id for the playing instance, both -1 when absent. The library constructor reuses the
 * library's pool and an already loaded sample. The file-name constructor creates its own pool and
 * loads on the first play request through loadSound, whose completion callback marks the sound
 * loaded and retries playback. Changes to playing, enabled, pan and volume go through
 * updatePlayback and applyVolume, and a path with no extension gets ".mp3" appended.
 */
package app.audio.sound

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import app.compat.DeviceUtils
import app.core.AppHolder
import app.core.CrashReporter
import app.graphics.math.SoundClip
import app.graphics.math.SoundLibrary
import app.graphics.math.SoundManager
import rs.lib.mp.file.PathUtils
import java.io.IOException

class SoundPoolSound : SoundClip {
    private var streamId = -1
    private var soundId = -1
    private var loaded = false
    private var leftVolume = 0f
    private var rightVolume = 0f
    private val loadListener: SoundPool.OnLoadCompleteListener =
        SoundPool.OnLoadCompleteListener { pool, sampleId, status -> onLoadComplete(pool, sampleId, status) }
    private lateinit var soundPool: SoundPool

    /**
     * How many times a new stream plays; 0 or less loops it forever.
     */
    @JvmField
    var loopCount = 0

    constructor(soundManager: SoundManager) : super(soundManager) {
        val path = this.path
        // For example, "rain" becomes "rain.mp3", while "rain.ogg" is kept.
        if (path != null && PathUtils.getExtension(path) == null) {
            this.path = this.path + ".mp3"
        }
        applyVolume()
    }

    constructor(soundManager: SoundManager, manifest: SoundLibrary, name: String) : super(soundManager, manifest, name) {
        val path = this.path
        if (path != null && PathUtils.getExtension(path) == null) {
            this.path = this.path + ".mp3"
        }
        applyVolume()
        val library = manifest as SoundPoolAudio
        soundPool = library.getPool()
        val loadedSound = library.getOrLoadSound(name)
        soundId = loadedSound.soundId
        // The sample comes already loaded from the library, so playback needs no load callback.
        loaded = true
    }

    constructor(soundManager: SoundManager, fileName: String) : this(soundManager) {
        super.path = fileName
        if (PathUtils.getExtension(fileName) == null) {
            this.path = fileName + ".mp3"
        }
        soundPool = DeviceUtils.createSoundPool(4, 3, 0)
    }

    private fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        // A non-zero status is reported with the path attached, and loaded is set in both cases so
        // playback is attempted.
        if (status != 0) {
            val errorReporter = CrashReporter
            errorReporter.setStringKey("path", this.path)
            errorReporter.reportException(IllegalStateException("sound load error"))
        }
        loaded = true
        updatePlayback()
    }

    /**
     * A stream that already exists is paused and resumed instead of being played again; a new
     * stream plays loopCount times (forever when loopCount is 0 or less).
     */
    private fun setStreamPlaying(playing: Boolean) {
        if (!playing) {
            if (streamId == -1) return
            soundPool.pause(streamId)
            return
        }
        if (streamId != -1) {
            soundPool.resume(streamId)
            return
        }
        if (!loaded) return
        // With loopCount 3 the loop argument is 2, so the sound plays once and repeats twice,
        // while a loopCount of 0 passes -1.
        streamId = soundPool.play(soundId, leftVolume, rightVolume, priority, if (loopCount > 0) loopCount - 1 else -1, speed)
    }

    private fun applyVolume() {
        // Pan 0, volume 1 and manager volume 1 give 1 on each side, while pan -1 gives 2 on the
        // left and 0 on the right.
        leftVolume = 2f * 0f.coerceAtLeast((1f - pan) / 2f * volume) * manager.volume
        rightVolume = 2f * 0f.coerceAtLeast((pan + 1f) / 2f * volume) * manager.volume
        if (!loaded) return
        // Only an existing stream is updated, and a new stream takes the stored volumes in play().
        if (streamId != -1) {
            soundPool.setVolume(streamId, leftVolume, rightVolume)
        }
    }

    private fun updatePlayback() {
        // Every flag must hold, so a manager volume of 0 pauses an existing stream.
        val shouldPlay = playing && loaded && enabled && manager.volume > 0f
        setStreamPlaying(shouldPlay)
    }

    /**
     * Opens the clip under the manager's assets path and queues it on the pool, and playback then
     * starts from onLoadComplete.
     */
    fun loadSound() {
        val context = AppHolder.instance.context
        val assets = context.assets
        var afd: AssetFileDescriptor? = null
        try {
            val path = path ?: error("Required value was null.")
            afd = assets.openFd(manager.assetsPath + "/" + path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        soundPool.setOnLoadCompleteListener(loadListener)
        soundId = soundPool.load(afd, 1)
    }

    override fun releaseResources() {
        // When pooled is set the pool is left alive; otherwise the load listener is detached and
        // the pool released.
        if (pooled) return
        soundPool.setOnLoadCompleteListener(null)
        soundPool.release()
    }

    override fun onPlayingChanged(play: Boolean) {
        // The first play request with no sample only starts the load, and later requests update
        // playback and volume.
        if (play && soundId == -1) {
            loadSound()
            return
        }
        updatePlayback()
        applyVolume()
    }

    override fun onSoundEvent() {
        updatePlayback()
        applyVolume()
    }

    override var pan: Float
        get() = super.pan
        set(value) {
            if (super.pan == value) return
            super.pan = value
            applyVolume()
        }

    override var enabled: Boolean
        get() = super.enabled
        set(value) {
            if (super.enabled == value) return
            super.enabled = value
            updatePlayback()
        }

    override var volume: Float
        get() = super.volume
        set(value) {
            if (super.volume == value) return
            // Clamped to 0..1, so 1.5 becomes 1.
            super.volume = 1f.coerceAtMost(0f.coerceAtLeast(value))
            applyVolume()
        }
}
