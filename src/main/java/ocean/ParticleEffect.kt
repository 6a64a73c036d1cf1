package ocean

import app.buffer.Gl
import app.buffer.ParticleSystem
import app.core.TimeUtils
import rs.lib.mp.pixi.GlDisplayObject
import yo.lib.mp.gl.landscape.core.LandscapeActor

/**
 * Base class for a GL particle effect attached to a landscape actor. Subclasses must assign
 * particles.
 */
abstract class ParticleEffect(private val actor: LandscapeActor) : GlDisplayObject() {
    private var startTime = TimeUtils.currentTimeMillis()
    var time: Float = 0f
    private var lastTime: Float = 0f

    val isReady: Boolean
        get() = particles.isReady()

    lateinit var particles: ParticleSystem

    override fun doInit() {
    }

    override fun doRender(transform: FloatArray) {
        // While nothing has been rendered, dt is 0, so the first update after a pause takes no
        // time jump.
        val dt = (time - lastTime).let { if (particles.isRendered()) it else 0f }
        lastTime = time

        // Capabilities are switched off for the particle pass; the ones that were on come back afterwards
        val act1 = Gl.isEnabled(Gl.getBlend())
        val act2 = Gl.isEnabled(Gl.getDepthTest())
        Gl.disable(Gl.getCullFace())
        Gl.disable(Gl.getDepthTest())
        Gl.disable(Gl.getBlend())

        particles.update(time, dt)
        particles.setTransform(transform)
        particles.setColorMatrix(actor.content.requestColorTransform())
        actor.getContext().applyLight(particles.getColorMatrix(), actor.getWorldZ())
        if (act1) {
            Gl.enable(Gl.getBlend())
        }
        if (act2) {
            Gl.enable(Gl.getDepthTest())
        }
        particles.render()
    }

    /**
     * The particles are freed when the effect leaves the stage.
     */
    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }

    fun start() {
        particles.markReady()
    }
}
