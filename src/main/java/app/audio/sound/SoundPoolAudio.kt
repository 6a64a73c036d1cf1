/*
 * Plays short sounds through an Android SoundPool that is built, used and released on the app's
 * background thread. Both startSound and LoadSoundTask go through getOrLoadSound, which caches one
 * SoundInstance per normalized path and also indexes it by the pool's sample id. When the pool
 * reports a finished load, onSoundLoadComplete finds the instance by that id, records the status,
 * wakes waiting tasks and starts any play asked for during loading. Changes to the manager volume
 * and to enabled go through updateAutoResume, which pauses or resumes the pool's streams.
 */
package app.audio.sound

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.util.SparseArray
import app.core.AppHolder
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import app.graphics.math.SoundLibrary
import app.graphics.math.SoundManager
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.PathUtils
import rs.lib.mp.task.Task2
import kotlin.math.max
import kotlin.math.min

class SoundPoolAudio @JvmOverloads constructor(manager: SoundManager, private var volumeMode: Int = AudioManager.STREAM_MUSIC) : SoundLibrary(manager) {
    /**
     * Stays null until the posted init block runs, so getPool throws if reached before that;
     * updateAutoResume and dispose check for null instead.
     */
    private var pool: SoundPool? = null
    /**
     * Keyed by the normalized path from getOrLoadSound, so each sound file is loaded into the pool
     * once.
     */
    private val soundsByPath = HashMap<String, SoundInstance>()
    /**
     * Keyed by the sample id returned from SoundPool.load, which is all the load-complete callback
     * receives to identify the sound.
     */
    private val soundsById = SparseArray<SoundInstance>()
    /**
     * Held in a field so the same listener object is set on the pool in init and cleared again in
     * dispose.
     */
    private val loadListener = SoundPool.OnLoadCompleteListener { pool, sampleId, status -> onSoundLoadComplete(pool, sampleId, status) }
    private val loadEventListener = LoadEventListener()

    init {
        // Pool creation is posted so the pool is built on the background thread that later uses
        // it.
        TimeUtils.getBackgroundThread().post {
            manager.volumeChanged.addListener(loadEventListener)
            val newPool: SoundPool
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val poolBuilder = SoundPool.Builder()
                // At most eight streams play at once; the pre-Lollipop branch uses the same limit.
                val maxChannelCount = 8
                poolBuilder.setMaxStreams(maxChannelCount)
                val attributes =
                        AudioAttributes.Builder()
                // The legacy stream type routes playback through the chosen volume stream; play()
                // scales by the manager volume itself only for STREAM_MUSIC.
                attributes.setLegacyStreamType(volumeMode)
                poolBuilder.setAudioAttributes(attributes.build())
                newPool = poolBuilder.build()
            } else {
                // The older constructor takes the stream type directly; its last argument is the
                // sample-rate quality, 0 here.
                newPool = SoundPool(8, volumeMode, 0)
            }

            this.pool = newPool
            getPool().setOnLoadCompleteListener(loadListener)
            activeLoads++
        }
    }

    /**
     * The name must be non-null; the returned task loads that path when started.
     */
    override fun createTask(name: String?): Task2 = LoadSoundTask(name!!)

    /**
     * enabled is cleared at once, while release runs later on the background thread after any work
     * already queued there.
     */
    override fun dispose() {
        super.dispose()
        enabled = false
        TimeUtils.getBackgroundThread().post {
            // Balances the increment made when the pool was created.
            activeLoads--
            if (pool != null) {
                getPool().setOnLoadCompleteListener(null)
                getPool().release()
            }
            soundsById.clear()
            soundsByPath.clear()
            manager.volumeChanged.removeListener(loadEventListener)
        }
    }

    override fun onEnabledChanged(value: Boolean) {
        // Must be called on the owning thread; the pause or resume itself happens later on the
        // background thread.
        thread.checkThread()
        TimeUtils.getBackgroundThread().post {
            updateAutoResume()
        }
    }

    override fun startSound(path: String, volume: Float, pan: Float, loop: Int) {
        TimeUtils.getBackgroundThread().post {
            val sound = getOrLoadSound(path)
            // Clamping keeps volume in 0..1 and pan in -1..1, which keeps both channel gains in
            // play() between 0 and volume.
            sound.volume = min(1f, max(0f, volume))
            sound.pan = min(1f, max(-1f, pan))
            sound.loop = loop
            sound.play()
        }
    }

    fun getPool(): SoundPool {
        return pool ?: throw UninitializedPropertyAccessException("lateinit property native has not been initialized")
    }

    fun setPool(pool: SoundPool) {
        this.pool = pool
    }


    /**
     * Finishes once the sound at soundPath is in the pool: done for a sound that is not loading,
     * otherwise on completedEvent, with done for status 0 or an error carrying the status.
     */
    inner class LoadSoundTask(private val soundPath: String) : Task2() {

        override fun doStart() {
            TimeUtils.getBackgroundThread().checkThread()
            val sound = getOrLoadSound(soundPath)
            if (!sound.isLoading) {
                done()
            }
            sound.completedEvent.addFunctionOnce {
                if (sound.loadStatus != 0) {
                    errorFinish(RsError("error", Localizer.translate("Error"), "status=" + sound.loadStatus))
                }
                else {
                    done()
                }
            }
        }

    }

    /**
     * Returns the cached instance for a path or starts loading it. A path without an extension
     * gets ".mp3", so "click" and "click.mp3" share one entry, as do "assets://click.mp3" and
     * "click.mp3".
     */
    fun getOrLoadSound(path: String): SoundInstance {
        TimeUtils.getBackgroundThread().checkThread()
        var path = path
        val ext = PathUtils.getExtension(path)
        if (ext == null) {
            path += ".mp3"
        }
        var isAsset = !path.contains("://") && !path.startsWith("/")
        if (!isAsset && path.startsWith("assets://")) {
            path = path.substring("assets://".length)
            isAsset = true
        }
        var sound	: SoundInstance? = soundsByPath[path]
        if (sound != null) return sound
        val soundId: Int
        if (isAsset) {
            // Assets are opened under manager.assetsPath, and the pool reads the sample from the
            // returned descriptor.
            val fd = AppHolder.instance.context.assets.openFd(manager.assetsPath + "/" + path)
            soundId = getPool().load(fd, 1)
        }
        else {
            soundId = getPool().load(path, 1)
        }
        // The entry is marked loading before the callback can find it, so play() on it only sets
        // pendingPlay until the load ends.
        sound = SoundInstance(soundId)
        sound.path = path
        sound.isLoading = true
        soundsByPath[path] = sound
        soundsById.put(soundId, sound)
        return sound
    }

    /**
     * Auto resume all sounds if enabled
     * and volume is not zero and pause otherwise.
     */
    private fun updateAutoResume() {
        TimeUtils.getBackgroundThread().checkThread()
        // Streams run only while enabled and with volume above zero; otherwise all pool streams
        // are paused.
        val resume = enabled && manager.volume > 0f
        if (pool != null) {
            if (resume) {
                getPool().autoResume()
            }
            else {
                getPool().autoPause()
            }
        }
    }

    private fun onSoundLoadComplete(pool: SoundPool, sampleId: Int, status: Int) {
        // Sample ids come from the pool, so a missing entry is logged and the callback ends
        // without touching any instance.
        val sound = soundsById.get(sampleId)
        if (sound == null) {
            Logger.severe("sound not found in map, skipped")
            return
        }
        // A nonzero status is a failed load; it is still recorded and dispatched so waiting tasks
        // can fail.
        if (status != 0) {
            Logger.severe("sound load error, path=" + sound.path)
        }
        sound.loadStatus = status
        sound.isLoading = false
        // Listeners run before the pending play, so tasks see the final status first.
        sound.completedEvent.dispatch(sound)
        if (sound.pendingPlay) {
            // A play requested while loading is dropped if the load failed, and the flag is
            // cleared either way.
            if (status == 0) {
                sound.play()
            }
            sound.pendingPlay = false
        }
    }

    /**
     * Per-sample playback settings; play() reads them each time, so changes apply only to later
     * plays.
     */
    inner class SoundInstance(val soundId: Int) {
        val completedEvent = Signal<SoundInstance>()
        var isLoading: Boolean = false
        var pendingPlay: Boolean = false
        var volume = 1f
        var pan = 0f
        var loop = 0
        var rate = 1f
        var priority = 0
        var path: String? = null
        /**
         * Stays -1 until the load callback stores the pool's status; 0 means success.
         */
        var loadStatus = -1

        fun play() {
            TimeUtils.getBackgroundThread().checkThread()
            if (disposed) return
            // The manager volume is applied manually only in the music stream mode.
            val volumeFactor = if (volumeMode == AudioManager.STREAM_MUSIC) manager.volume else 1f
            // At zero volume the call returns before the loading check, so the request is dropped
            // rather than kept for later.
            if (volumeFactor == 0f) return

            if (isLoading) {
                // played once loading completes
                pendingPlay = true
            }
            else {
                // Pan splits volume linearly between channels: pan 0 with volume 1 gives 0.5 and
                // 0.5, pan 1 gives 0 and 1, pan -0.5 gives 0.75 and 0.25.
                val leftVolume = max(0f, (1 - pan) / 2 * volume) * volumeFactor
                val rightVolume = max(0f, (1 + pan) / 2 * volume) * volumeFactor
                // loop follows SoundPool: 0 plays once, -1 loops forever, n repeats n more times.
                getPool().play(soundId, leftVolume, rightVolume, priority, loop, rate)
            }
        }
    }

    /**
     * Registered on manager.volumeChanged; re-applies pause or resume when the volume changes and
     * does nothing after dispose.
     */
    private inner class LoadEventListener: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            TimeUtils.getBackgroundThread().checkThread()
            if (disposed) return
            updateAutoResume()
        }
    }

    companion object {
        /**
         * The number of sound pools created and not yet released.
         */
        private var activeLoads: Long = 0
    }
}
