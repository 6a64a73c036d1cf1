package wakelock

import android.content.Context
import android.os.PowerManager
import app.prompt.SystemContext

/**
 * Keeps the screen on and bright while an alarm rings: one wake lock for the process, taken and
 * released by the main screen.
 */
object FullWakeLockHolder {
    private var wakeLock: PowerManager.WakeLock? = null

    fun isHeld(): Boolean = wakeLock?.isHeld == true

    @Suppress("DEPRECATION")
    fun requestWakeLock() {
        if (isHeld()) return
        val context = SystemContext.getInstance().context
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
            "yo:alarm"
        )
        lock.acquire()
        wakeLock = lock
    }

    fun releaseWakeLock() {
        val lock = wakeLock ?: return
        if (lock.isHeld) {
            lock.release()
        }
        wakeLock = null
    }
}
