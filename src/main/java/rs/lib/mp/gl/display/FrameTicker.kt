package rs.lib.mp.gl.display

import app.time.Ticker
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject

/**
 * Calls a listener on each frame while it is attached, as long as its owner is on stage.
 */
class FrameTicker {
    fun interface Listener {
        fun handle(e: Event2)
    }

    private var ticker: Ticker? = null

    fun attach(owner: DisplayObject, listener: Listener) {
        detach()
        val ticker = Ticker()
        ticker.onTick.add(EventListener<Event2> { e -> if (owner.isOnStage()) listener.handle(e) })
        this.ticker = ticker
    }

    fun detach() {
        ticker?.dispose()
        ticker = null
    }
}
