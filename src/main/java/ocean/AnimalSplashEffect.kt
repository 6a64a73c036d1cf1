package ocean

import app.buffer.ParticleSystem
import x3.k0_2

/**
 * Splash particles for a sea animal, with a base rate scaled by the animal's length.
 */
class AnimalSplashEffect(animal: SeaAnimal) : ParticleEffect(animal) {
    private var sizeFactor = 1f
    private var rateFactor = 1f
    private var baseSize = 1f
    private var baseRate = 1f

    init {
        val renderer = animal.getLandscape().getRenderer()
        baseSize = 250f
        // The rate is inverse to length: a body of length 20 gives 0.5.
        baseRate = 10f / animal.getBody().getLength()
        // The particle system needs the GL context, so it is built on the GL thread
        renderer.runOnGlThread {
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
    }

    /**
     * The factor multiplies the base value and does not build up across calls: a factor of 2 gives
     * a rate of 2 × baseRate.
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
