/*
 * An Actor bound to a LandscapeView that takes the view's projector when it has one. While on
 * stage, it plays unless the view's context is frozen or play simulation is on. It follows the
 * context's changeEvents and uses the context's ticker. Both are wired when the actor is added to
 * the stage and released when it is removed.
 */
package yo.lib.mp.gl.landscape.core

import app.observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.MomentWeather

open class LandscapeActor(
        @JvmField
        var landscapeView: LandscapeView,
        parent: DisplayObject?
) : Actor(parent) {

    private var isInsideStageAdded = false

    /**
     * Change events that arrive after disposal are ignored.
     */
    private val onStagePlayChange = object : EventListener<DeltaEvent?> {
        override fun onEvent(e: DeltaEvent?) {
            if (isDisposed) return
            handleStagePlayChange()
        }
    }

    init {
        // The projector is null when the view has none.
        setProjector(if (landscapeView.hasProjector()) landscapeView.projector else null)
    }

    private fun handleStagePlayChange() {
        updatePlayState()
    }

    private fun updatePlayState() {
        val context = landscapeView.context
        // Plays only while the context is not frozen and play simulation is off.
        val isPlaying = !context.isFrozen() && !isPlaySimulation
        setPlay(isPlaying)
    }

    fun getContext(): LandscapeContext {
        return landscapeView.context
    }

    fun getLandscapeVectorScale(): Float {
        return landscapeView.vectorScale
    }

    open fun getWeather(): MomentWeather {
        return landscapeView.context.getWeather()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The initial state uses the frozen flag alone. isPlaySimulation is taken into account from the
        // next change event or setter call.
        setPlay(!getContext().isFrozen())
        val context = landscapeView.context
        val stage = context.changeEvents
        stage.addListener(onStagePlayChange)
        setTicker(context.ticker)
    }

    override fun doStageRemoved() {
        val landscapeView = this.landscapeView
        // Play stops before the listener and ticker are released, so the actor leaves the stage
        // stopped.
        setPlay(false)
        landscapeView.context.changeEvents.removeListener(onStagePlayChange)
        setTicker(null)
        super.doStageRemoved()
    }

    override fun setPlaySimulation(value: Boolean) {
        super.setPlaySimulation(value)
        updatePlayState()
    }
}
