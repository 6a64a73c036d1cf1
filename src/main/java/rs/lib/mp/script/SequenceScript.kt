/*
 * Runs appended child scripts one after another, each optionally after a delay measured by one
 * reused IdleTimer. startNext takes the head of the queue and either starts it at once or arms the
 * timer, whose listener removes itself and then calls startCurrent. scriptFinishListener moves on
 * when a child completes normally and cancels the whole sequence when a child was cancelled. Items
 * are removed as they start, so one run uses up the queue, and an empty queue finishes the
 * sequence.
 */
package rs.lib.mp.script

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import app.time.IdleTimer

class SequenceScript : Script() {
    private var timer: IdleTimer? = null
    private val children = ArrayList<SequenceItem>()
    private var currentScript: Script? = null
    private val timerListener = object: EventListener<Event2> {
        override fun onEvent(event: Event2) {
            checkNotNull(timer).timerSignal.removeListener(this)
            startCurrent()
        }
    }

    private val scriptFinishListener = object: EventListener<Script.ScriptEvent> {
        override fun onEvent(event: ScriptEvent) {
            // currentScript is cleared before cancel so that doCancel does not cancel the
            // already-cancelled child again.
            if (event.script.isCancelled) {
                currentScript?.onFinishSignal?.removeListener(this)
                currentScript = null
                cancel()
                return
            }
            // Does not advance if the sequence itself is no longer running.
            if (!isRunning) return
            startNext()
        }
    }

    /**
     * Appends a child script to this sequence.
     */
    fun appendScript(script: Script, delay: Long = 0) {
        // A delay of 0 starts the script as soon as its turn comes; any other value is passed to
        // the timer's setDelay.
        children.add(SequenceItem(script, delay))
    }

    /**
     * Counts only items not yet started, because startNext removes each item as it begins.
     */
    fun getChildCount(): Int {
        return children.size
    }

    override fun doCancel() {
        currentScript?.let {
            // The listener is detached before the child is cancelled, so the child's finish event
            // does not cancel this sequence again.
            it.onFinishSignal.removeListener(scriptFinishListener)
            currentScript = null
            it.cancel()
        }
    }

    override fun doFinish() {
        timer?.let {
            it.stop()
            it.timerSignal.removeListener(timerListener)
            timer = null
        }
    }

    override fun doPlay(value: Boolean) {
        // Pausing stops both a pending delay and the current child.
        timer?.setRunning(value)
        currentScript?.isPlay = value
    }

    override fun doStart() {
        startNext()
    }

    private fun startCurrent() {
        val script = checkNotNull(currentScript)
        // The child inherits the sequence's pause state before it starts.
        script.isPlay = isPlay
        script.onFinishSignal.addListener(scriptFinishListener)
        script.start()
    }

    private fun startNext() {
        // A sequence with no children finishes inside doStart, so start returns before subscribing
        // to a ticker.
        if (children.size == 0) {
            finish()
            return
        }

        // Example: after appending A with delay 0 and B with delay 500, start runs A at once; when
        // A finishes, B is removed, the timer is armed with 500, and B starts on the timer signal.
        val item = children.removeAt(0)
        currentScript = item.script
        val delay: Long = item.delay
        if (delay == 0L) {
            startCurrent()
            return
        }

        var timer = timer
        if (timer == null) {
            // Created for the first delayed item and reused for later ones.
            timer = IdleTimer(1000, 1)
            this.timer = timer
        }
        timer.timerSignal.addListener(timerListener)
        timer.setDelay(delay)
        timer.reset()
        timer.start()
    }

    private class SequenceItem(val script: Script, val delay: Long)
}
