package app.audio.sound

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import app.compat.DeviceUtils
import app.core.AppHolder
import app.core.CrashReporter
import app.graphics.math.AnimatedClip
import app.graphics.math.SoundLibrary
import app.graphics.math.SoundManager
import rs.lib.mp.file.PathUtils
import java.io.IOException

class SoundPoolSound : AnimatedClip {
    private var streamId = -1
    private val loadListener: SoundPool.OnLoadCompleteListener =
        SoundPool.OnLoadCompleteListener { pool, sampleId, status -> onLoadComplete(pool, sampleId, status) }
    private lateinit var soundPool: SoundPool

    constructor(soundManager: SoundManager) : super(soundManager) {
        val path = this.path
        // A path without an extension defaults to .mp3.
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
        // Throws if the library is not a SoundPoolAudio; the sound is shared from its pool and
        // counted as loaded at once.
        val library = manifest as SoundPoolAudio
        soundPool = library.getPool()
        val loadedSound = library.getOrLoadSound(name)
        setSoundId(loadedSound.getSoundId())
        setLoaded(true)
    }

    constructor(soundManager: SoundManager, fileName: String) : this(soundManager) {
        super.path = fileName
        // This constructor owns a private pool, which doDispose releases.
        soundPool = DeviceUtils.createSoundPool(4, 3, 0)
    }

    private fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        // A failed load is reported but still marked loaded, so playback is attempted anyway.
        if (status != 0) {
            val errorReporter = CrashReporter.Companion
            errorReporter.setCustomKey("path", this.path)
            errorReporter.reportException(IllegalStateException("sound load error"))
        }
        setLoaded(true)
        updatePlayback()
    }

    /**
     * A stream that already exists is paused and resumed instead of being played again; a new
     * stream loops forever (-1).
     */
    private fun setPlaying(playing: Boolean) {
        if (!playing) {
            if (streamId == -1) return
            soundPool.pause(streamId)
            return
        }
        if (streamId != -1) {
            soundPool.resume(streamId)
            return
        }
        if (!isLoaded()) return
        streamId = soundPool.play(getSoundId(), getLeftVolume(), getRightVolume(), priority, -1, getRate())
    }

    private fun applyVolume() {
        // Pan runs -1..1; centre gives each side volume times manager volume. Example: pan 0,
        // volume 1, manager 1 gives 2 * 0.5 = 1.
        setLeftVolume(2f * 0f.coerceAtLeast((1f - getPan()) / 2f * getVolume()) * getManager().getVolume())
        setRightVolume(2f * 0f.coerceAtLeast((getPan() + 1f) / 2f * getVolume()) * getManager().getVolume())
        if (!isLoaded()) return
        if (streamId != -1) {
            soundPool.setVolume(streamId, getLeftVolume(), getRightVolume())
        }
    }

    private fun updatePlayback() {
        val shouldPlay = isPlayRequested() && isLoaded() && isEnabled() && getManager().getVolume() > 0f
        setPlaying(shouldPlay)
    }

    fun loadSound() {
        val context = AppHolder.getContext()
        val assets = context.assets
        var afd: AssetFileDescriptor? = null
        try {
            val path = path ?: error("Required value was null.")
            afd = assets.openFd(getManager().getAssetsPath() + "/" + path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The listener must be set before load so completion is not missed.
        soundPool.setOnLoadCompleteListener(loadListener)
        // If openFd failed, afd stays null and is still passed to load.
        setSoundId(soundPool.load(afd, 1))
    }

    override fun doDispose() {
        soundPool.setOnLoadCompleteListener(null)
        soundPool.release()
    }

    override fun onPlayChange(play: Boolean) {
        // The first play request only starts loading; playback begins from onLoadComplete.
        if (play && getSoundId() == -1) {
            loadSound()
            return
        }
        updatePlayback()
        applyVolume()
    }

    override fun onManagerChange() {
        updatePlayback()
        applyVolume()
    }

    override fun getPan(): Float {
        return super.getPan()
    }

    override fun getRate(): Float {
        return super.getRate()
    }

    override fun getVolume(): Float {
        return super.getVolume()
    }

    override fun isEnabled(): Boolean {
        return super.isEnabled()
    }

    override fun setPan(value: Float) {
        if (super.getPan() == value) return
        super.setPan(value)
        applyVolume()
    }

    override fun setEnabled(enabled: Boolean) {
        if (super.isEnabled() == enabled) return
        super.setEnabled(enabled)
        updatePlayback()
    }

    override fun setVolume(value: Float) {
        // Compares against the raw value, while the stored value is clamped to 0..1.
        if (super.getVolume() == value) return
        super.setVolume(1f.coerceAtMost(0f.coerceAtLeast(value)))
        applyVolume()
    }
}
