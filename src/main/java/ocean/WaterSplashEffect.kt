package ocean

import app.buffer.ParticleSystem
import app.render.emptyShaderDefines
import app.vessel.Vessel

class WaterSplashEffect internal constructor(private val vessel: Vessel) : ParticleEffect(vessel) {

  private var baseRate = 1f
  private var particleSize = 1f

  var scale: Float = 1f
    set(value) {
      field = value
      // The effective emission scale is the base rate times this multiplier, so 2f with the base
      // of 100f gives 200f.
      particles.scale = baseRate * value
    }

  init {
    particles = ParticleSystem(vessel.stage.renderer)
    baseRate = 100f
    particleSize = 1f
    particles.loadShader(ParticleSystem.ShaderType.UPDATE, "shaders/particles/update.glsl", emptyShaderDefines())
    particles.loadShader(ParticleSystem.ShaderType.RENDER, "shaders/particles/render.glsl", emptyShaderDefines())
    particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
    particles.size = 16
    // Starts at the base rate, matching the default multiplier of 1f.
    particles.scale = baseRate
    particles.intensity = particleSize
    particles.density = 1.2f
    particles.setDivisor(2)
    // Marked ready only after shaders, texture and parameters are set.
    particles.markReady()
  }
}
