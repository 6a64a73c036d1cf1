/*
 * Builds the same splash particle setup as AnimalSplashEffect, but synchronously in the
 * constructor and on the given render stage. The base size and base rate are both 1, so the
 * factors become the scale and intensity directly. The setters can therefore be used right after
 * construction.
 */
package ocean

import app.buffer.ParticleSystem
import rs.lib.mp.pixi.RenderStage
import yo.lib.mp.gl.landscape.core.LandscapeActor

class SpriteSplashEffect(renderer: RenderStage, sprite: LandscapeActor) : ParticleEffect(sprite) {
    private var sizeFactor = 1f
    private var rateFactor = 1f
    private var baseSize = 1f
    private var baseRate = 1f

    init {
        this.baseSize = 1f
        this.baseRate = 1f
        particles = ParticleSystem(renderer)
        particles.loadShader(ParticleSystem.Stage.UPDATE, "shaders/particles/update.glsl", emptySet())
        particles.loadShader(ParticleSystem.Stage.RENDER, "shaders/particles/render.glsl", emptySet())
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)

        particles.size = 16
        particles.scale = this.baseSize
        particles.intensity = this.baseRate
        particles.density = 1.25f
        particles.lifetime = 0.3f
        particles.divisor = 2
    }

    fun setRateFactor(g: Float) {
        this.rateFactor = g
        // With a base rate of 1, setRateFactor(3) sets an intensity of exactly 3, and each call
        // replaces the previous factor.
        particles.intensity = this.baseRate * g
    }

    fun setSizeFactor(f: Float) {
        this.sizeFactor = f
        particles.scale = this.baseSize * f
    }
}
