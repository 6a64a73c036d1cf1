package ocean

import app.buffer.GlWrapper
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
        get() = particles.isReady

    lateinit var particles: ParticleSystem

    override fun doInit() {
    }

    override fun doRender(transform: FloatArray) {
        // While nothing has been rendered, dt is 0, so the first update after a pause takes no
        // time jump.
        val dt = (time - lastTime).let { if (particles.isRendered) it else 0f }
        lastTime = time

        // Capabilities are switched off for the particle pass; the ones that were on come back afterwards
        val act1 = GlWrapper.isEnabled(GlWrapper.blend())
        val act2 = GlWrapper.isEnabled(GlWrapper.depthTest())
        GlWrapper.disable(GlWrapper.cullFace())
        GlWrapper.disable(GlWrapper.depthTest())
        GlWrapper.disable(GlWrapper.blend())

        particles.update(time, dt)
        particles.transform = transform
        particles.colorMatrix = actor.content.requestColorTransform()
        // Lit as the landscape lights a thing at the actor's distance (world z in camera pixels per meter)
        actor.getContext().fillColorArray(particles.colorMatrix, actor.getWorldZ() / actor.landscapeView.projector.factor)
        if (act1) {
            GlWrapper.enable(GlWrapper.blend())
        }
        if (act2) {
            GlWrapper.enable(GlWrapper.depthTest())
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
