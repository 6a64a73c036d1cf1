/*
 * Builds and configures a particle system for a vessel's water splash. It loads the update and
 * render shaders and the splash texture, then marks the system ready.
 */
package ocean

import app.buffer.ParticleSystem
import vessel.Vessel

class WaterSplashEffect internal constructor(private val vessel: Vessel) : ParticleEffect(vessel) {

  private var baseRate = 1f
  private var particleSize = 1f

  // JVM names apart from the display object's own getScale()/setScale()
  @get:JvmName("getEmissionScale")
  @set:JvmName("setEmissionScale")
  var scale: Float = 1f
    set(value) {
      field = value
      // The effective emission rate is the base rate times this scale, so with base 100 a scale of
      // 0.5 gives 50.
      particles.scale = baseRate * value
    }

  init {
    particles = ParticleSystem(vessel.stage.renderer)
    baseRate = 100f
    particleSize = 1f
    particles.loadShader(ParticleSystem.Stage.UPDATE, "shaders/particles/update.glsl", emptySet())
    particles.loadShader(ParticleSystem.Stage.RENDER, "shaders/particles/render.glsl", emptySet())
    particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
    particles.size = 16
    particles.scale = baseRate
    particles.intensity = particleSize
    particles.density = 1.2f
    particles.divisor = 2
    particles.markReady()
  }
}
