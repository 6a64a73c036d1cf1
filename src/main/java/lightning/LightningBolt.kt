package lightning

import app.core.TimeUtils
import app.graphics.math.SoundLibrary
import rs.lib.mp.thread.ThreadController

/**
 * One bolt of a thunder burst, timed on the thread that starts it: after delay ms its flash
 * starts, after duration ms more it ends, and thunderDelay ms later its thunder sounds (when it
 * carries a sound) and it finishes. stop() ends it at once: a flash in progress ends, and it
 * finishes without its thunder.
 */
class LightningBolt(
    val brightness: Float,
    private val delay: Long,
    private val duration: Long,
    private val thunderDelay: Long,
) {
    fun interface BoltListener {
        fun onBolt(bolt: LightningBolt)
    }

    /**
     * Where the flash is seen, -1 left .. 1 right.
     */
    @JvmField
    var pan = 0f
    @JvmField
    var thunderSound: SoundLibrary? = null
    private var soundName: String? = null
    private var soundVolume = 1f
    private var stereoPan = 0f
    private var flashStartListener: BoltListener? = null
    private var flashEndListener: BoltListener? = null
    private var finishListener: BoltListener? = null
    private var active = false
    private var finished = false
    private val id = ++idCounter
    private lateinit var thread: ThreadController

    fun getId(): Long = id

    fun isActive(): Boolean = active

    fun setSoundName(value: String) {
        soundName = value
    }

    fun setSoundVolume(value: Float) {
        soundVolume = value
    }

    fun setStereoPan(value: Float) {
        stereoPan = value
    }

    fun setFlashStartListener(listener: BoltListener) {
        flashStartListener = listener
    }

    fun setFlashEndListener(listener: BoltListener) {
        flashEndListener = listener
    }

    fun setFinishListener(listener: BoltListener) {
        finishListener = listener
    }

    fun start() {
        thread = TimeUtils.getWorkerThread() ?: TimeUtils.getBackgroundThread()
        thread.postDelayed({ flashStart() }, delay)
    }

    fun stop() {
        if (finished) return
        if (active) flashEnd()
        finish()
    }

    private fun flashStart() {
        if (finished) return
        active = true
        flashStartListener?.onBolt(this)
        thread.postDelayed({ flashEnd() }, duration)
    }

    private fun flashEnd() {
        if (finished || !active) return
        active = false
        flashEndListener?.onBolt(this)
        thread.postDelayed({ thunder() }, thunderDelay)
    }

    private fun thunder() {
        if (finished) return
        val sound = thunderSound
        val name = soundName
        if (sound != null && name != null) sound.startSound(name, soundVolume, stereoPan)
        finish()
    }

    private fun finish() {
        finished = true
        finishListener?.onBolt(this)
    }

    companion object {
        private var idCounter = 0L
    }
}
