/*
 * Builds a water-splash particle effect for a sea animal. The emission rate is scaled inversely to
 * the animal's body length. The particle system is created later, in a runnable posted to the GL
 * thread. So particles, and the two setters that write to it, can be used only after that runnable
 * has run. Each setter multiplies a fixed base value by its factor.
 */
package ocean

import app.buffer.ParticleSystem

class AnimalSplashEffect(animal: SeaAnimal) : ParticleEffect(animal) {
    private var sizeFactor = 1f
    private var rateFactor = 1f
    private var baseSize = 1f
    private var baseRate = 1f

    init {
        val renderer = animal.getContext().renderer
        baseSize = 250f
        // Float division, so a body length of 5 gives a rate of 2 and a length of 0 gives
        // Infinity.
        baseRate = 10f / animal.body.length
        // The particle system needs the GL context, so it is built on the GL thread
        renderer.runOnGlThread {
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
    }

    fun setRateFactor(g: Float) {
        this.rateFactor = g
        // The factor replaces any earlier one and does not compound: a base rate of 2 with g = 1.5
        // gives an intensity of 3.
        particles.intensity = this.baseRate * g
    }

    fun setSizeFactor(f: Float) {
        this.sizeFactor = f
        particles.scale = this.baseSize * f
    }
}
