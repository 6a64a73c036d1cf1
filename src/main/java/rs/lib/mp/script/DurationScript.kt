package rs.lib.mp.script

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import app.time.Ticker

/**
 * Finishes once the summed tick times reach duration; for example, ticks of 16 with duration 1000
 * finish on the 63rd tick (1008).
 */
class DurationScript(
    var duration: Long = 1000
) : Script() {
    private var elapsed = 0L

    private val tickListener = object: EventListener<Event2> {
        override fun onEvent(event: Event2) {
            tick(checkNotNull(ticker).time)
        }
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            // Listens only while playing and running; pausing detaches, so elapsed time stops
            // adding up.
            if (super.isPlay == value) return
            super.isPlay = value
            val ticker = ticker
            if (value) {
                if (isRunning) {
                    ticker?.tickSignal?.addListener(tickListener)
                }
            } else {
                ticker?.tickSignal?.removeListener(tickListener)
            }
        }

    override var ticker: Ticker?
        get() = super.ticker
        set(value) {
            super.ticker = value
            // The old ticker keeps tickListener; only the new one is attached here.
            if (isPlay && isRunning) {
                value?.tickSignal?.addListener(tickListener)
            }
        }

    override fun doFinish() {
        ticker?.tickSignal?.removeListener(tickListener)
    }

    override fun doStart() {
        // elapsed resets on every start, so a restarted script waits the full duration again.
        elapsed = 0L
        val ticker = ticker
        if (isPlay) {
            ticker?.tickSignal?.addListener(tickListener)
        }
    }

    override fun doTick(elapsedMs: Long) {
        elapsed += elapsedMs
        if (elapsed >= duration) {
            finish()
        }
    }
}
