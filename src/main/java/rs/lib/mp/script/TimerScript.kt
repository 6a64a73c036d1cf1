/*
 * A script driven by an IdleTimer instead of ticks: the timer runs only while the script is both
 * playing and running, and each timer signal is passed to onTimer for subclasses. start subscribes
 * after the base start, and finish stops the timer and unsubscribes before the base finish.
 */
package rs.lib.mp.script

import app.core.BuildConfig
import app.core.Logger
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import app.time.IdleTimer

open class TimerScript(duration: Long = 33L) : Script() {
    @JvmField
    protected var duration = 0L
    @JvmField
    var timer: IdleTimer = IdleTimer((duration * BuildConfig.timeScale).toLong())
    private val timerListener = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            onTimer(event)
        }
    }

    private fun updateTimer() {
        if (isPlay && isRunning) {
            timer.start()
        }
        else {
            timer.stop()
        }
    }

    override fun finish() {
        if (!isRunning) {
            Logger.warning("TimerScript.finish(), unexpected call, the script is not running")
            return
        }

        timer.stop()
        timer.timerSignal.removeListener(timerListener)
        super.finish()
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            // The base setter is skipped when the value is unchanged, so updateTimer runs only on
            // a real change.
            if (super.isPlay == value) return
            super.isPlay = value

            updateTimer()
        }

    override fun start() {
        super.start()

        // Runs after super.start so that isRunning is already true and the timer starts if the
        // script is playing.
        updateTimer()
        this.timer.timerSignal.addListener(timerListener)
    }

    protected open fun onTimer(event: Event2) {
        // override in subclass
    }
}
