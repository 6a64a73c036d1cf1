/*
 * Runs a GPU particle simulation whose per-particle state is kept in two framebuffer textures of
 * size × size texels, used alternately. update() swaps the two attachments and samples texture 1.
 * It draws a full-screen quad with the INIT shader until the first render(), and with the UPDATE
 * shader after that. render() samples texture 0 and draws one instanced unit quad per particle. GL
 * objects are created in the constructor only when isSupported() holds, so the methods that touch
 * them check it first. Both update() and render() do nothing until markReady() has been called and
 * all three shaders are loaded and linked.
 */
package app.buffer

import android.opengl.GLES20
import app.texture.BitmapTexture
import settings.AppSettings.DeviceType
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.pixi.BaseBitmapTextureLoadTask
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureLoaders
import app.prompt.Log2

/**
 * Must be constructed on the GL thread, which the constructor checks through checkGlThread.
 */
class ParticleSystem constructor(private val renderer: RenderStage) {
    /**
     * value indexes the shaders array, and NUM gives that array's length of 3.
     */
    enum class Stage(val value: Int) {
        INIT(0),
        UPDATE(1),
        RENDER(2),
        NUM(3)
    }
    private val shaders = kotlin.arrayOfNulls<ShaderProgram>(Stage.NUM.value)
    private var texture: BaseBitmapTextureLoadTask? = null
    private var blendMode = 0
    var colorMatrix: FloatArray = ColorTransforms.create()
    var alpha = 1f
    lateinit var transform: FloatArray
    /**
     * Each update() subtracts its timeDelta from this unless it is infinite. While it is above
     * zero, params1.x is 1; otherwise it is 0. Example: 2 with four updates of 0.5 reaches 0, and
     * the flag turns off.
     */
    var lifetime = Float.POSITIVE_INFINITY
    var scale = 1f
    var intensity = 1f
    var brightness = 1f
    var density = 1f
    // x is the azimuth and y the elevation, in radians.
    private val rotation = ControlPoint(0f, Math.PI.toFloat() * 0.5f)
    private var vbo = 0
    private var vao = 0
    private lateinit var framebuffer: FrameBuffer
    private var ready = false

    var size = 128
    set(value) {
        // framebuffer is only initialised on supported devices, so the setter returns before
        // touching it. Resizing clears rendered, so the next update runs the INIT shader on the
        // resized state textures.
        if (!isSupported()) {
            return
        }
        rendered = false
        field = value
        framebuffer.resize(value, value)
    }
    var divisor = 1
    private var rendered = false

    private val quad = QuadDrawer()

    init {
        if (isSupported()) {
            GlWrapper.checkError("Particles.init")
            renderer.checkGlThread("Particles.init")

            // Two attachments hold the alternating particle state, and restoreViewport() is called
            // once setup is done.
            framebuffer = FrameBuffer(renderer, size, size).also {
                it.attachTexture(0, 4, 1, 1)
                it.attachTexture(1, 4, 1, 1)
                it.flush()
                it.checkComplete()
                it.checkStatus("init")
                it.restoreViewport()
            }

            // setup vbo
            val vboCapacity = 4
            // 4 vertices of 4 floats each (x, y, u, v)
            val vertexSize = 4 * vboCapacity
            // array containing vertex data
            val vertexData = FloatArrayBuffer(vertexSize).also {
                it.setPosition(0)
                // A unit quad centred on the origin, with corners at ±0.5 and u,v from 0 to 1. The
                // corners are listed in triangle-strip order, so four vertices give two triangles.
                it.put(
                        floatArrayOf(
                                0f - 0.5f, 0f - 0.5f, 0f, 0f,
                                0f - 0.5f, 0f + 0.5f, 0f, 1f,
                                0f + 0.5f, 0f - 0.5f, 1f, 0f,
                                0f + 0.5f, 0f + 0.5f, 1f, 1f
                        )
                )
            }

            vbo = IntArray(1).also {
                GlWrapper.genBuffers(1, it)
                vbo = it[0]
                GlWrapper.bindBuffer(GlWrapper.arrayBuffer(), vbo)
                vertexData.setPosition(0)
                // 64 bytes is 4 vertices × 4 floats × 4 bytes.
                GlWrapper.bufferData(GlWrapper.arrayBuffer(), 64, vertexData, GlWrapper.staticDraw())
                GlWrapper.bindBuffer(GlWrapper.arrayBuffer(), 0)
            }[0]

            // setup vao
            vao = IntArray(1).also {
                GlWrapper.genVertexArrays(1, it)
                vao = it[0]
                GlWrapper.bindVertexArray(vao)

                GlWrapper.bindBuffer(GlWrapper.arrayBuffer(), vbo)
                GlWrapper.enableVertexAttribArray(0)
                GlWrapper.enableVertexAttribArray(1)
                // The stride of 16 bytes is one vertex. Attribute 0 reads x,y at offset 0, and
                // attribute 1 reads u,v at byte offset 8.
                GlWrapper.vertexAttribPointerOffset(
                        0, 2, GlWrapper.floatType(), false, 16, vertexData, 0
                )
                GlWrapper.vertexAttribPointerOffset(
                        1, 2, GlWrapper.floatType(), false, 16, vertexData, 8
                )
                GlWrapper.bindVertexArray(0)
                GlWrapper.bindBuffer(GlWrapper.arrayBuffer(), 0)
            }[0]

            // A bad id is only logged, and construction goes on with these ids.
            if (!GlWrapper.isVertexArray(vao)) {
                Log2.severe("Wrong VAO id")
            }
            if (!GlWrapper.isBuffer(vbo)) {
                Log2.severe("Wrong VBO id")
            }
        }
    }

    val isRendered: Boolean
        get() = rendered
    val isReady: Boolean
        get() = ready
    /**
     * Integer division of size² by divisor, so divisor must not be zero. Size 128 with divisor 4
     * gives 4096 particles.
     */
    val particleCount: Int
        get() =
            size * size / divisor


    /**
     * Releases the shaders, texture, framebuffer, VAO and VBO, then zeroes the two buffer ids.
     */
    fun dispose() {
        if (!isSupported()) {
            return
        }
        for (shader in shaders) {
            renderer.shaders.dispose(shader)
        }
        texture?.dispose()
        framebuffer.release()
        GlWrapper.deleteVertexArrays(1, intArrayOf(vao))
        GlWrapper.deleteBuffers(1, intArrayOf(vbo))
        vao = 0
        vbo = 0
    }

    fun getShader(type: Stage): ShaderProgram? {
        return shaders[type.value]
    }

    /**
     * Loading UPDATE also loads INIT, so loading RENDER and UPDATE is enough to make this true
     * once all three programs link.
     */
    fun areShadersLoaded(): Boolean {
        val init = shaders[Stage.INIT.value]
        val update = shaders[Stage.UPDATE.value]
        val render = shaders[Stage.RENDER.value]
        return init != null && update != null && render != null &&
                init.isLinked && update.isLinked && render.isLinked
    }

    /**
     * Mobile devices need API level 18 and GL version 3 or higher, while desktop devices pass
     * without further checks.
     */
    fun isSupported(): Boolean {
        val type = DeviceType
        return (type.isMobile && type.apiLevel() >= 18 && renderer.glVersion >= 3) || type.isDesktop
    }

    fun render() {
        if (!isSupported() || !ready || !areShadersLoaded()) {
            return
        }
        val shader = checkNotNull(getShader(Stage.RENDER))
        // x carries size, y scale and z density. w is 0 here, while update() passes intensity in
        // it.
        val vec4Size = Vector4(size.toFloat(), scale, density, 0f)
        shader.bind()
        shader.setUniformMatrix4("transform", transform, 1)
        shader.setUniformVector4("size", vec4Size.data, 1)
        // ct_mul takes the first four colour-matrix entries with alpha multiplied into the fourth,
        // and ct_add takes entries 4 to 7.
        shader.setUniformVector4("ct_mul", floatArrayOf(
                colorMatrix[0], colorMatrix[1], colorMatrix[2], colorMatrix[3] * alpha), 1)
        shader.setUniformVector4("ct_add", floatArrayOf(
                colorMatrix[4], colorMatrix[5], colorMatrix[6], colorMatrix[7]), 1)
        // The particle state from texture 0 goes on unit 0, and the sprite texture goes on unit 1
        // once its loading has produced a base texture.
        framebuffer.getTexture(0)?.bind(0)
        texture?.baseTexture?.bind(1)
        GlWrapper.setBlendMode(blendMode)
        GlWrapper.bindVertexArray(vao)
        // Each of the particleCount instances draws the 4-vertex strip set up in the VAO.
        GlWrapper.drawArraysInstanced(GlWrapper.triangleStrip(), 0, 4, particleCount)
        GlWrapper.bindVertexArray(0)
        // Restores blend mode 3, the same mode update() draws with.
        GlWrapper.setBlendMode(3)
        // From now on, update() picks the UPDATE shader and passes time_ex.
        rendered = true
    }

    fun loadShader(type: Stage, path: String, macros: Set<String>) {
        if (!isSupported()) {
            return
        }
        // The new program is loaded before the old one is disposed.
        val old = shaders[type.value]
        shaders[type.value] = renderer.shaders.loadShader(renderer, path, macros)

        renderer.shaders.dispose(old)
        // An UPDATE load also builds the INIT stage from the same file with INIT added to the
        // macros. It then clears rendered, so the next update re-initialises the state.
        if (type == Stage.UPDATE) {
            val m = macros.toMutableSet().also { it.add("INIT") }
            loadShader(Stage.INIT, path, m)
            rendered = false
        }
    }
    fun loadTexture(path: String, filtering: Int) {
        if (!isSupported()) {
            return
        }
        val bitmapTexture = BitmapTexture(renderer.manager, path, GLES20.GL_TEXTURE_2D, -1)
        bitmapTexture.filter = filtering
        // Loading starts at once. render() binds the texture only when baseTexture is available.
        texture = (TextureLoaders.loadFromPath(renderer, path, bitmapTexture) as BaseBitmapTextureLoadTask).also { it.start() }
    }

    /**
     * Takes degrees, and 0.017453292 is π/180. An azimuth of 180 gives about 3.1416 rad. An
     * elevation of 90 gives about 0.785 rad because of the extra halving.
     */
    fun setRotation(azimuth: Float, elevation: Float) {
        rotation.x = azimuth * 0.017453292f
        rotation.y = elevation * 0.017453292f * 0.5f
    }
    fun markReady() {
        ready = true
    }

    fun update(time: Float, timeDelta: Float) {
        if (!isSupported()) {
            return
        }

        if (ready && areShadersLoaded()) {
            // INIT runs until the first render(), and UPDATE runs after that.
            val shader = getShader(if (rendered) Stage.UPDATE else Stage.INIT) ?: return
            if (lifetime != Float.POSITIVE_INFINITY) {
                lifetime -= timeDelta
            }
            val vec4Size = Vector4(size.toFloat(), scale, density, intensity)
            val vec4Params = Vector4(
                    if (lifetime > 0f) 1f else 0f,
                    rotation.x,
                    rotation.y,
                    brightness)
            val vec4TimeEx = Vector4(time, timeDelta, 0f, 0f)
            // After the swap, texture 1 is sampled as the previous state while the bound
            // framebuffer is drawn into.
            framebuffer.swapAttachments(0, 1)
            framebuffer.bind(true)
            shader.bind()
            shader.setUniformVector4("size", vec4Size.data, 1)
            shader.setUniformVector4("params1", vec4Params.data, 1)
            // time_ex is set only when the UPDATE stage runs.
            if (rendered) {
                shader.setUniformVector4("time_ex", vec4TimeEx.data, 1)
            }

            framebuffer.getTexture(1)?.bind(0)
            GlWrapper.setBlendMode(3)
            // Spans -1 to 1 on both axes, so the shader runs across the whole bound framebuffer.
            quad.drawRect(-1f, -1f, 2f, 2f)
            framebuffer.restoreViewport()
        }
    }
}
