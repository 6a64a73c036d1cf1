/*
 * Keeps a capped list of particle display objects, and each add that pushes the count past the
 * limit fades out and detaches the oldest one. add records each particle's parent container and
 * colors it by its pseudoZ; light or weather context deltas recolor every recorded container.
 * Overflowing particles move to a dissolving list that a ticker listener fades each frame,
 * subscribed only while that list is non-empty. The context listener is registered on
 * construction, so dispose must be called to unregister it and the ticker.
 */
package yo.lib.gl.stage.landscape

import app.observable.LandscapeContextDelta
import app.core.Logger
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapeView

/** Tracks particles and fades out the oldest ones once there are more than maxParticleCount of them. */
class ParticleManager(private val landscapeView: LandscapeView) {
    /**
     * One transform instance, refilled for each container in updateContainerLight before it is
     * assigned.
     */
    private val colorTransform = ColorTransforms.create()
    private var isTicking = false
    private var alphaSpeed = 0.001f
    private var maxParticleCount = 50
    /**
     * Distinct parents of added particles; entries leave only when the tick empties a container
     * named PARTICLE_CONTAINER_NAME.
     */
    private val containers = ArrayList<DisplayObjectContainer>()
    private val particles = ArrayList<DisplayObject>()
    private val dissolvingParticles = ArrayList<DisplayObject>()

    private val onLandscapeContextChange = object : EventListener<DeltaEvent?> {
        override fun onEvent(value: DeltaEvent?) {
            // Assumes the event is a DeltaEvent carrying a LandscapeContextDelta; any other
            // payload throws ClassCastException.
            val delta = (value as DeltaEvent).delta as LandscapeContextDelta
            if (delta.light || delta.weather) {
                updateLight()
            }
        }
    }

    private val tick = object : EventListener<Event2?> {
        override fun onEvent(value: Event2?) {
            val dt = landscapeView.context.ticker.deltaMs
            var i = 0
            while (i < dissolvingParticles.size) {
                val p = dissolvingParticles[i]
                // Fade is time based: with alphaSpeed 0.001 and a 16 ms frame, alpha drops by
                // 0.016, so a fully opaque particle vanishes in about 1000 ms.
                var alpha = p.alpha - alphaSpeed * dt
                if (alpha <= 0) {
                    dissolvingParticles.removeAt(i)
                    // Offsets the i++ below so the element shifted into slot i is processed next.
                    i--
                    alpha = 0f
                    val container = p.parent
                    if (container != null) {
                        container.removeChild(p)
                        if (container.children.size == 0 && container.name === PARTICLE_CONTAINER_NAME) {
                            val index = containers.indexOf(container)
                            if (index == -1) Logger.severe("container not found")
                            checkNotNull(container.parent).removeChild(container)
                            containers.removeAt(index)
                        }
                    }
                }
                p.alpha = alpha
                i++
            }
            if (dissolvingParticles.size == 0) {
                landscapeView.context.ticker.onTick.remove(this)
                isTicking = false
            }
        }
    }

    private fun updateContainerLight(dob: DisplayObject) {
        // Depth ratio from the object's pseudoZ relative to the projector factor, passed to the
        // context to fill the light colors.
        val ratio = dob.pseudoZ / landscapeView.projector.factor
        landscapeView.context.fillColorArray(colorTransform, ratio)
        dob.colorTransform = colorTransform
    }

    private fun updateLight() {
        for (container in containers) {
            updateContainerLight(container)
        }
    }

    fun add(dob: DisplayObject) {
        particles.add(dob)
        // Particles must already be attached to a parent; otherwise checkNotNull throws
        // IllegalStateException.
        val container = checkNotNull(dob.parent)
        if (containers.indexOf(container) == -1) {
            containers.add(container)
            updateContainerLight(container)
        }
        // At most one particle starts dissolving per add: with the limit at 50, the 51st add moves
        // the first one added out, leaving 50.
        if (particles.size > maxParticleCount) {
            val habitants = particles
            val habitant = habitants.removeAt(0)
            dissolvingParticles.add(habitant)
            if (!isTicking) {
                landscapeView.context.ticker.onTick.add(tick)
                isTicking = true
            }
        }
    }

    /**
     * Detaches every live and dissolving particle but keeps containers and any ticker
     * subscription; the next tick finds no dissolving particles and unsubscribes.
     */
    fun clean() {
        for (p in particles) {
            val container = p.parent
            if (container != null) {
                container.removeChild(p)
                Logger.severe("particle, removed, p=${p.name}")
            } else {
                Logger.severe("particle, no parent, p=${p.name}")
            }
        }
        particles.clear()
        for (dissolvingParticle in dissolvingParticles) {
            val container = dissolvingParticle.parent
            container?.removeChild(dissolvingParticle)
        }
        dissolvingParticles.clear()
    }


    fun dispose() {
        landscapeView.context.deltaEvents.remove(onLandscapeContextChange)
        if (isTicking) {
            landscapeView.context.ticker.onTick.remove(tick)
            isTicking = false
        }
        clean()
    }

    fun getAlphaSpeed(): Float {
        return alphaSpeed
    }

    fun setAlphaSpeed(value: Float) {
        alphaSpeed = value
    }

    fun getMaxParticleCount(): Int {
        return maxParticleCount
    }

    fun setMaxParticleCount(value: Int) {
        maxParticleCount = value
    }

    companion object {
        const val PARTICLE_CONTAINER_NAME = "particleContainer"
    }

    init {
        landscapeView.context.deltaEvents.add(onLandscapeContextChange)
    }
}
