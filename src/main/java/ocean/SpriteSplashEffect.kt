package ocean

import app.buffer.ParticleSystem
import rs.lib.mp.pixi.RenderStage
import x3.k0_2
import yo.lib.mp.gl.landscape.core.LandscapeActor

/**
 * Same setup as AnimalSplashEffect but built at once on the calling thread, with both base values
 * at 1.
 */
class SpriteSplashEffect(renderer: RenderStage, sprite: LandscapeActor) : ParticleEffect(sprite) {
    private var sizeFactor = 1f
    private var rateFactor = 1f
    private var baseSize = 1f
    private var baseRate = 1f

    init {
        this.baseSize = 1f
        this.baseRate = 1f
        particles = ParticleSystem(renderer)
        particles.loadShader(ParticleSystem.Stage.UPDATE, "shaders/particles/update.glsl", k0_2.b())
        particles.loadShader(ParticleSystem.Stage.RENDER, "shaders/particles/render.glsl", k0_2.b())
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)

        particles.setSize(16)
        particles.setScale(this.baseSize)
        particles.setIntensity(this.baseRate)
        particles.setDensity(1.25f)
        particles.setLifetime(0.3f)
        particles.setDivisor(2)
    }

    /**
     * The factor multiplies the base value; it does not build up across calls.
     */
    fun setRateFactor(g: Float) {
        this.rateFactor = g
        particles.setIntensity(this.baseRate * g)
    }

    fun setSizeFactor(f: Float) {
        this.sizeFactor = f
        particles.setScale(this.baseSize * f)
    }
}
