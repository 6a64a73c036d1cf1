/*
 * Base lifecycle for scripts. start marks the script started and running, dispatches
 * onStartSignal, runs doStart, and subscribes to the ticker only if doStart did not already finish
 * it. Each tick goes first to the active sub-script and then to doTick, unless the script is
 * paused without simulation. finish unsubscribes, clears isRunning, runs doFinish, then notifies
 * onFinishCallback and onFinishSignal, while cancel sets isCancelled, cancels a running
 * sub-script, runs doCancel and then finishes. runSubScript chains one child script, and a
 * once-only listener clears the subScript reference when that child ends.
 */
package rs.lib.mp.script

import app.core.Logger
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import app.time.Ticker

open class Script {
    /**
     * startStack, finishStack and constructionStack hold Exceptions created at start, finish and
     * construction, so their stack traces show where each call came from.
     */
    var startStack: Exception? = null
    var finishStack: Exception? = null

    /**
     * True if the script is running the event chain started by start().
     */
    @JvmField
    var isRunning = false

    var isStarted = false
        protected set
    @JvmField
    var isCancelled = false
    /**
     * Changes are ignored while running, because start subscribed to the previous ticker and
     * finish unsubscribes from whatever ticker is current.
     */
    open var ticker: Ticker? = null
        set(value) {
            if (this.isRunning) {
                Logger.warning("Script is already running, skipped, script=$this")
                return
            }
            field = value
        }

    @JvmField
    var onStartSignal = Signal<ScriptEvent>()
    @JvmField
    var onFinishSignal = Signal<ScriptEvent>()

    @JvmField
    var onFinishCallback: OnFinishCallback? = null
    fun interface OnFinishCallback {
        fun onEvent(script: Script)
    }

    /**
     * Wraps a function(Script): Unit into an OnFinishCallback.
     */
    class FinishCallbackWrapper(private val callback: (Script) -> Unit) : OnFinishCallback {
        override fun onEvent(script: Script) = callback(script)
    }

    var onFinishCallbackFun: ((Script) -> Unit)? = null
        set(value) {
            // Setting null clears onFinishCallback; setting onFinishCallback directly does not
            // update this property.
            if (field == value) return
            field = value
            onFinishCallback = value?.let { FinishCallbackWrapper(it) }
        }

    open var isPlay: Boolean = true
        set(value) {
            // Pausing or resuming passes to the sub-script before the doPlay hook runs.
            if (field == value) return
            field = value
            subScript?.let {
                it.isPlay = value
            }
            doPlay(value)
        }

    /**
     * When true, tick() keeps running even while isPlay is false.
     */
    var isPlaySimulation: Boolean = false

    @JvmField
    protected var subScript: Script? = null
    /**
     * One event instance, whose script is this, is reused for every start and finish dispatch.
     */
    private val tempFinishEvent = ScriptEvent(this, "finish")
    /**
     * Taken from a counter shared by all scripts and incremented once per construction, so the
     * first script gets 0, the next 1, and so on.
     */
    var uin: Float = generateUniqueIndex()

    var constructionStack: Exception? = Exception()

    private val onTickerTick = object: EventListener<Event2> {
        override fun onEvent(event: Event2) {
            // The ticker's time value is passed on as elapsedMs.
            tick(checkNotNull(ticker).time)
        }
    }

    fun cancel() {
        if (isCancelled) {
            Logger.warning("Script.cancel(), already cancelled, this=$this")
            return
        }
        // A script that never started is marked cancelled and notified at once without finish, so
        // isRunning stays false.
        if (!isStarted) {
            isCancelled = true
            onFinishCallback?.onEvent(this)
            onFinishSignal.dispatch(tempFinishEvent)
            return
        }
        // A script that started and already finished ignores the cancel.
        if (!isRunning) return

        isCancelled = true

        subScript?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
        doCancel()
        // doCancel may have finished the script itself; this check keeps finish from logging an
        // unexpected call.
        if (!isRunning) return

        finish()
    }

    protected open fun doCancel() {
        // override
    }

    protected open fun doFinish() {
        // override
    }

    protected open fun doPlay(value: Boolean) {
        // override
    }

    protected open fun doStart() {
        // override
    }

    protected open fun doTick(elapsedMs: Long) {
        // override
    }

    protected open fun finish() {
        // The listener is removed before the running check, so even an unexpected call leaves the
        // ticker unsubscribed.
        ticker?.let {
            it.tickSignal.removeListener(onTickerTick)
        }
        finishStack = Exception()
        if (!isRunning) {
            Logger.warning("Script.finish(), unexpected call, the script is not running")
            return
        }

        // Cleared before doFinish and the notifications, so a callback that restarts the script
        // sees it as stopped.
        isRunning = false

        doFinish()

        onFinishCallback?.onEvent(this)
        onFinishSignal.dispatch(tempFinishEvent)
    }

    class ScriptEvent(@JvmField var script: Script, type: String) : Event2(type)

    /**
     * True from start onward unless cancelled, including while the script is still running.
     */
    val isComplete: Boolean
        get() = isStarted && !isCancelled

    @JvmOverloads
    protected fun runSubScript(subScript: Script?, onFinishCallback: OnFinishCallback? = null) {
        if (subScript == null) {
            Logger.warning("Script.runSubScript(), script missing")
            return
        }
        // Cancelling the previous sub-script fires its finish listener, which clears subScript
        // because it still points at that script.
        this.subScript?.cancel()
        this.subScript = null
        this.subScript = subScript
        subScript.onFinishSignal.addOnceListener(SubScriptFinishListener(subScript, this, onFinishCallback))
        subScript.start()
        // If the new sub-script finished during its own start, its listener has already cleared
        // subScript, so its play state is left alone.
        if (this.subScript == null) return
        subScript.isPlay = this.isPlay
    }

    fun tick(elapsedMs: Long) {
        // With isPlaySimulation set, ticks keep reaching the sub-script and doTick while paused.
        if (!isPlay && !isPlaySimulation) return
        subScript?.tick(elapsedMs)
        doTick(elapsedMs)
    }

    open fun start() {
        startStack = Exception()
        // Restarting a running script cancels it first, which fires its finish notifications
        // before the new run begins.
        if (isRunning) {
            Logger.warning("Script is already running, cancelled.")
            cancel()
        }

        isStarted = true
        isCancelled = false
        isRunning = true

        onStartSignal.dispatch(tempFinishEvent)

        doStart()
        // doStart() may already have finished the script; a finished script gets no ticks.
        if (!isRunning) return

        ticker?.let {
            it.tickSignal.addListener(onTickerTick)
        }
    }

    /**
     * Clears the parent's sub-script once it finishes, then hands it to the parent's callback.
     */
    private class SubScriptFinishListener(
        private val subScript: Script,
        private val parent: Script,
        private val onFinishCallback: OnFinishCallback?
    ) : EventListener<ScriptEvent> {
        override fun onEvent(event: ScriptEvent) {
            // The identity check keeps a sub-script that has since been replaced from clearing its
            // successor.
            if (parent.subScript === subScript) {
                parent.subScript = null
            }
            onFinishCallback?.onEvent(subScript)
        }
    }

    companion object {
        private var ourCounter = 0f
        private fun generateUniqueIndex(): Float = (ourCounter++)
    }
}
