/*
 * Plays one streamed sound through an Android MediaPlayer. The player is created and set to the
 * music stream at construction, but it is loaded only when playback is first requested.
 * PlayerLoadTask sets the data source and prepares the player asynchronously, and until that task
 * has finished successfully the play, pause, pan and volume setters only update fields. Each
 * change goes through applyPlayState and applyVolume, which recompute the wanted state from the
 * request flag, the enabled flag and the manager's volume, and push it to the player once it is
 * loaded. Changes to the manager's volume arrive through a listener that is added and removed on
 * the background thread.
 */
package app.audio.sound

import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import app.core.AppHolder
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.graphics.math.SoundManager
import app.graphics.math.StreamSound
import app.debug2.Localizer
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2

class MediaPlayerSound(manager: SoundManager, private val path: String) : StreamSound(manager) {
    /**
     * Set by setPaused and holds the caller's request, while playing records whether the player
     * was actually started.
     */
    private var playRequested = false
    private var playing = false
    private var enabled = true
    private var volume = 1f
    private var pan = 0f
    private var leftGain = 0.5f
    private var rightGain = 0.5f
    /**
     * Rechecks play state and gains whenever the manager's volume changes, so a manager volume of
     * 0 pauses the player and a later rise resumes it.
     */
    private val listener = PlayerEventListener()
    private val errorListener = MediaPlayer.OnErrorListener { mp, what, extra ->
        onPlayerError(mp, what, extra)
    }
    val loadTask: PlayerLoadTask
    private var player: MediaPlayer

    inner class PlayerEventListener : EventListener<Any?> {
        override fun onEvent(o: Any?) {
            applyPlayState()
            applyVolume()
        }
    }
    /**
     * The pause, start, setVolume and getDuration calls are made only while this holds.
     */
    private val isLoaded: Boolean
        get() = loadTask.isFinished && loadTask.isSuccess

    /**
     * Logs the codes and returns false, which tells MediaPlayer the error was not handled.
     */
    private fun onPlayerError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        Logger.severe("MediaPlayer error, what=$what, extra=$extra")
        return false
    }

    /**
     * Removing the listener is posted to the background thread, the same thread that added it in
     * init, and a load that is still running is cancelled.
     */
    override fun dispose() {
        player?.setOnErrorListener(null)
        player?.release()
        TimeUtils.getBackgroundThread().post { manager.volumeChanged.remove(listener) }
        if (loadTask.isRunning) loadTask.cancel()
    }

    override fun isInitialized(): Boolean {
        return playing
    }

    /**
     * Does nothing when the state is unchanged; player exceptions are reported rather than thrown,
     * and starting is skipped until the player has loaded.
     */
    private fun setPlaybackActive(active: Boolean) {
        if (active == isInitialized()) return
        playing = active
        if (!active) {
            if (isLoaded) {
                try {
                    player?.pause()
                } catch (e: IllegalStateException) {
                    CrashReporter.reportException(e)
                }
            }
            return
        }
        if (!isLoaded) {
            return
        }
        try {
            player?.start()
        } catch (e: IllegalStateException) {
            CrashReporter.reportException(e)
        }
    }

    override val duration: Float
        get() {
            // Returns 0 until loading has succeeded; a 2500 ms clip then reports 2.5.
            if (!isLoaded) return 0f
            // Length in seconds; MediaPlayer reports milliseconds.
            return player.getDuration() * 0.001f
        }

    override fun play() {
        // Loading starts at most once, and later calls return at once because the task is running
        // or finished.
        if (loadTask.isRunning || loadTask.isFinished) return
        val loadTask = this.loadTask
        // On success the current gains and play request are applied, so a request made during
        // loading takes effect when it ends.
        loadTask.onFinishSignal.addFunction { if (loadTask.isSuccess) {
            applyVolume()
            applyPlayState()
        } }
        loadTask.start()
    }

    override fun setPaused(play: Boolean) {
        // play() runs before the flag is set so applyPlayState sees the request.
        if (playRequested == play) return
        // False clears the request and pauses at once, while true also triggers the one-time load,
        // whose finish handler starts playback.
        if (!play) {
            playRequested = false
            applyPlayState()
        } else {
            play()
            playRequested = true
            applyPlayState()
        }
    }

    /**
     * Applied directly to the player, even before it has loaded.
     */
    override fun setLooping(loop: Boolean) {
        player?.setLooping(loop)
    }

    override fun setPan(value: Float) {
        // The early return compares against the stored, clamped value, and the new value is kept
        // within -1 to 1.
        if (pan == value) return
        pan = min(1f, max(-1f, value))
        applyVolume()
    }

    private fun applyPlayState() {
        // All four conditions must hold; for example, an enabled, loaded sound stays paused while
        // the manager's volume is 0.
        setPlaybackActive(playRequested && isLoaded && isEnabled() && manager.volume > 0f)
    }

    private fun applyVolume() {
        // Gains are computed even before loading so the finish handler can apply them. Pan 0 with
        // volume 1 and manager volume 1 gives 1 on both sides, while pan 0.5 gives left 0.25 * 2 =
        // 0.5 and right 0.75 * 2 = 1.5.
        leftGain = max(0f, (1f - getPan()) / 2f * getVolume()) * 2f * manager.volume
        rightGain = max(0f, (getPan() + 1f) / 2f * getVolume()) * 2f * manager.volume
        if (!isLoaded) return
        try {
            player?.setVolume(leftGain, rightGain)
        } catch (e: IllegalStateException) {
            Logger.logException(e)
        }
    }

    fun getPan(): Float {
        return pan
    }

    fun getVolume(): Float {
        return volume
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    override fun setEnabled(enabled: Boolean) {
        if (this.enabled == enabled) return
        this.enabled = enabled
        applyPlayState()
    }

    override fun setVolume(value: Float) {
        if (volume == value) return
        volume = value
        // The stored volume ends clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
        volume = min(1f, max(0f, value))
        applyVolume()
    }

    /**
     * Feeds the given path into the given player; it calls done() once the player reports it is
     * prepared, and errorFinish when setting the data source throws.
     */
    class PlayerLoadTask(path: String, player: MediaPlayer) : Task2() {
        private val path: String
        private val player: MediaPlayer
        private val preparedListener = MediaPlayer.OnPreparedListener { p -> onPrepared(p) }

        /**
         * The prepared listener is cleared before done() so it cannot fire for this task again.
         */
        private fun onPrepared(player: MediaPlayer) {
            this.player.setOnPreparedListener(null)
            done()
        }

        override fun doStart() {
            var path = path
            // Relative paths and assets:// URLs are read from the app assets
            var isAssetsPath = !path.contains("://") && !path.startsWith("/")
            if (!isAssetsPath && path.startsWith("assets://")) {
                path = path.substring(9)
                isAssetsPath = true
            }
            try {
                if (isAssetsPath) {
                    val context = AppHolder.instance.context
                    val assets = context.assets
                    // The descriptor, start offset and length are passed together because an asset
                    // can sit inside a larger file.
                    val afd: AssetFileDescriptor = assets.openFd(path)
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())
                } else {
                    player.setDataSource(path)
                }
            } catch (e: IllegalArgumentException) {
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            } catch (e: IllegalStateException) {
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            } catch (e: IOException) {
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }
            // The listener is set before prepareAsync so the prepared callback cannot be missed.
            player.setOnPreparedListener(preparedListener)
            try {
                player.prepareAsync()
            } catch (e: Exception) {
                CrashReporter.reportException(e)
                player.setOnPreparedListener(null)
            }
        }

        init {
            this.path = path
            this.player = player
        }
    }

    init {
        player = MediaPlayer()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val builder = AudioAttributes.Builder()
            // The music stream is used on both branches, via attributes on API 21 and above.
            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
            player?.setAudioAttributes(builder.build())
        } else {
            player?.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
        // The error listener and load task are in place before applyVolume computes the first
        // gains, and the load itself waits for play().
        player?.setOnErrorListener(errorListener)
        loadTask = PlayerLoadTask(path, player)
        applyVolume()
        TimeUtils.getBackgroundThread().post { manager.volumeChanged.add(listener) }
    }
}
