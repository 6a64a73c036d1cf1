/*
 * Plays three ocean sound loops whose levels follow the wind, switched by PlaybackController's
 * playing and enabled states. While both are true it listens to the landscape context's delta
 * events and recomputes the levels on each one; otherwise it stops listening. The companion builds
 * the sound loading task and marks the sound pack as used when that task starts.
 */
package app.water

import app.core.TimeUtils
import app.graphics.math.SoundClip
import app.graphics.math.PlaybackController
import app.graphics.math.SoundFactory
import app.graphics.math.SoundLibrary
import app.graphics.math.SoundLoadTask
import app.observable.LandscapeContext
import app.util.Interpolation
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.file.ZipDownloadTask
import yo.lib.mp.model.YoModel

class WaterPhysics(
    private val landscapeContext: LandscapeContext,
    private val soundPool: SoundLibrary,
    private val soundDir: LocalDirectory
) : PlaybackController(landscapeContext.soundManager) {
    private val ocean1Player: SoundClip = SoundFactory.createPooledSound(manager, soundPool, soundDir.absolutePath + "/ocean1.ogg")
    private val ocean2Player: SoundClip = SoundFactory.createPooledSound(manager, soundPool, soundDir.absolutePath + "/ocean2.ogg")
    private val ocean3Player: SoundClip = SoundFactory.createPooledSound(manager, soundPool, soundDir.absolutePath + "/ocean3.ogg")

    init {
        // Silent until updateVolumes runs.
        ocean1Player.speed = 0f
        ocean2Player.speed = 0f
        ocean3Player.speed = 0f
        ocean1Player.enabled = this.enabled
        ocean2Player.enabled = this.enabled
        ocean3Player.enabled = this.enabled
    }

    override fun onRestart() {
        ocean1Player.dispose()
        ocean2Player.dispose()
        ocean3Player.dispose()
        // Also drops the delta listener, so a disposed controller gets no further updates.
        landscapeContext.deltaEvents.remove(this::onLandscapeContextChange)
    }

    override fun onEnabledChanged(enabled: Boolean) {
        ocean1Player.enabled = enabled
        ocean2Player.enabled = enabled
        ocean3Player.enabled = enabled
        updateActive()
        // Levels are refreshed whenever sound becomes both enabled and playing.
        if (enabled && this.playing) {
            updateVolumes()
        }
    }

    override fun onPlayingChanged(playing: Boolean) {
        ocean1Player.setPlaying(playing)
        ocean2Player.setPlaying(playing)
        ocean3Player.setPlaying(playing)
        if (playing && this.enabled) {
            updateVolumes()
        }
        updateActive()
    }

    fun onLandscapeContextChange(event: DeltaEvent) {
        updateVolumes()
    }

    fun updateActive() {
        val z = this.playing && this.enabled
        // Adds or removes the listener only on a real change, so it is never registered twice.
        if (z == landscapeContext.deltaEvents.hasFunction(this::onLandscapeContextChange)) {
            return
        }
        if (z) {
            landscapeContext.deltaEvents.add(this::onLandscapeContextChange)
        } else {
            landscapeContext.deltaEvents.remove(this::onLandscapeContextChange)
        }
    }

    fun updateVolumes() {
        val wind = landscapeContext.getWeather().wind
        val f1 = (if (wind.speed.isProvided) WaterLayer.normalizeWindSpeed(wind.speed.value) else 0f).pow(1.5f)
        // f2 peaks at 1 for a medium wind (f1 = 0.5) and is 0 at f1 = 0 or 1, and f3 drops to 0.2
        // at that peak; with no provided speed f1 is 0.
        val f2 = 1 - abs(f1 - 0.5f) * 2
        val f3 = 1 * (1 - f2 * 0.8f)
        // Calm (f1 = 0) gives 0.1, 0, 0; medium (f1 = 0.5) gives 0.02, 0.24, 0.1; strong (f1 = 1)
        // gives 0, 0, 1.
        ocean1Player.speed = f3 * (1 - f1) * 0.2f * max(Interpolation.clamp01(f1 * 10), 0.5f)
        ocean2Player.speed = 1 * f2 * 0.8f * 0.3f
        ocean3Player.speed = f1 * f3 * 1
    }

    companion object {
        fun create(landscapeContext: LandscapeContext, dir: LocalDirectory): SoundLoadTask {
            val soundManager = landscapeContext.soundManager ?: throw IllegalStateException("Required value was null.")
            val soundLibrary = SoundFactory.createPool(soundManager)
            val fileNames = arrayOf("ocean1.ogg", "ocean2.ogg", "ocean3.ogg")
            var task = SoundLoadTask(soundLibrary, dir, fileNames)
            task.onStartSignal.add { markFilesUsed() }
            return task
        }

        private fun markFilesUsed() {
            // The background thread is flushed before the pack's usage is recorded.
            TimeUtils.getBackgroundThread().flush()
            YoModel.appdataRepo.markFileUsage("water/ocean_sound_pack_0", 604800000L)
        }

        fun soundPackDescriptor(): ZipDownloadTask {
            return ZipDownloadTask("ocean_sound_pack", 0, "http://appdata.example/water", "appdata/water")
        }
    }
}
