/*
 * Renders an animated wave field into a 256x256 texture by blending two consecutive frames from a
 * 64-frame PNG sequence in a geo_waves shader pass. init must run first to create the target and a
 * 1x1 fallback texture, which getCurrentData returns until every frame has loaded. loadFrames
 * starts the frame loads and counts them down, updateShader loads the shader once and then only
 * swaps macros, and draw renders into the framebuffer. release drops frames and, when reset is
 * true, also disposes the shader and both textures.
 */
package app.water

import app.buffer.ByteArrayBuffer
import app.buffer.FrameBuffer
import android.opengl.GLES20
import app.buffer.GlWrapper
import app.texture.BitmapTexture
import app.buffer.QuadDrawer
import app.buffer.ShaderProgram
import app.buffer.Vec4
import rs.lib.mp.pixi.TextureLoaders
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.BaseBitmapTextureLoadTask
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureFactory

class GeoWavesRenderer {
  private lateinit var renderer: RenderStage
  private lateinit var geoWavesData: BaseTexture
  private lateinit var emptyData: BaseTexture

  private val frames = arrayOfNulls<BaseBitmapTextureLoadTask>(64)
  private lateinit var geoWavesShader: ShaderProgram
  private var shaderLoaded = false
  /**
   * Counts frames still loading; zero means all frames are ready.
   */
  private var pendingFrames = frames.size

  private val quadDrawer = QuadDrawer()
  private lateinit var fbo: FrameBuffer

  fun getCurrentData() = if (isLoaded()) geoWavesData else emptyData

  fun init(renderer: RenderStage, fbo: FrameBuffer) {
    this.renderer = renderer
    this.fbo = fbo
    geoWavesData = TextureFactory.createTexture(renderer.manager, 256, 256, 4, 42, 0)
    val data = ByteArrayBuffer(4)
    data.put(
      byteArrayOf(
        0x7f.toByte(),
        0x7f.toByte(),
        0xff.toByte(),
        0xff.toByte()
      )
    )
    data.setPosition(0)
    emptyData = TextureFactory.createTextureFromData(renderer.manager, 1, 1, 4, data, 1)
  }

  fun release(reset: Boolean) {
    if (reset) {
      val shaders = renderer.shaders
      shaders.dispose(geoWavesShader)
      geoWavesData.dispose()
      emptyData.dispose()
    }
    // Frames are always dropped and the counter reset, so a later loadFrames starts from scratch.
    for (i in frames.indices) {
      frames[i]?.dispose()
      frames[i] = null
    }
    pendingFrames = frames.size
    // Clearing this flag makes the next updateShader load the shader again instead of only setting
    // macros.
    shaderLoaded = false
  }

  fun isLoaded() = pendingFrames == 0

  fun loadFrames(renderer: RenderStage, path: String) {
    pendingFrames = frames.size
    val maxFrameIndex = frames.size - 1
    for (i in 0..maxFrameIndex) {
      val frame = TextureLoaders.loadFromPath(renderer, "$path/anim$i.png", BitmapTexture(renderer.manager, "$path/anim$i.png", GLES20.GL_TEXTURE_2D, -1)) as BaseBitmapTextureLoadTask
      frame.onFinishCallbackFun = {
        if (!frame.isCancelled && frame.error == null) {
          pendingFrames--
        }
      }
      frames[i] = frame
      frame.start()
    }
  }

  fun updateShader(macros: Set<String>) {
    if (shaderLoaded) {
      // Later calls reuse the loaded program and only replace its macro set.
      geoWavesShader.macros = macros
    } else {
      val shaders = renderer.shaders
      geoWavesShader = shaders.loadShader(
        renderer,
        "landscape/share/water/shaders/geo_waves.glsl",
        macros
      )
      shaderLoaded = true
    }
  }

  fun draw(
    params3: FloatArray,
    frameCount: Float,
    windOffset: Vec4
  ) {
    // Example: frameCount 0.51 gives time 65.28, frameTime 0.28, current frame 65 % 64 = 1 and
    // next frame 2; frame 63 wraps to next frame 0.
    val time = frameCount * 128f
    val frameTime = time - kotlin.math.floor(time).toFloat()
    val currentFrameIndex = kotlin.math.floor(time).toFloat().toInt() % frames.size
    val nextFrameIndex = (currentFrameIndex + 1) % frames.size

    geoWavesShader.bind()
    geoWavesShader.setUniformFloat("geo_frame_time", frameTime)
    geoWavesShader.setUniformVector4("params3", params3, 1)
    geoWavesShader.setUniformVector4("offset", windOffset.data, 1)
    // Until all frames load, no frame textures are bound and only the uniforms are set.
    if (isLoaded()) {
      // Two consecutive animation frames are bound for blending by frame time
      val currentTexture = checkNotNull(frames[currentFrameIndex]?.baseTexture)
      val nextTexture = checkNotNull(frames[nextFrameIndex]?.baseTexture)
      currentTexture.bind(0)
      nextTexture.bind(1)
    }

    val width = geoWavesData.getWidth()
    // The framebuffer is sized to the wave texture so the pass covers it exactly.
    fbo.resize(width, geoWavesData.getHeight())

    fbo.bind()
    fbo.setTexture(0, geoWavesData, true)
    // Blending and depth testing are off so the quad overwrites the texture instead of mixing with
    // old contents.
    GlWrapper.disable(GlWrapper.blend())
    GlWrapper.disable(GlWrapper.depthTest())
    val sourceRect = Rectangle(-1f, -1f, 2f, 2f)
    val destRect = Rectangle(0f, 0f, 1f, 1f)
    quadDrawer.drawQuad(sourceRect, destRect)
    fbo.restoreViewport()

    // Marks the texture as updated after the framebuffer pass has written to it.
    geoWavesData.markUpdated()
  }
}
