/*
 * Simulates ripples on a square grid of `size` cells with GPU shaders, either as rain or as
 * touches, and exposes the resulting normals texture to the water shader. init loads three shaders
 * and three textures. Each simulate call runs the liquid shader from one state texture into the
 * other, swapping them by frame parity, and then runs the normals shader from the fresh state into
 * the third texture. Touches are points keyed by id: addPoint, updatePoint and removePoint manage
 * them from input, and simulate drains pending moves two at a time through takeNextPoint.
 * screenToWater projects a screen position onto the grid using the WaterLayer's rotation and
 * params[0].
 */
package app.water

import app.buffer.ControlPoint
import app.buffer.FrameBuffer
import app.buffer.QuadDrawer
import app.buffer.ShaderProgram
import app.buffer.Vector3
import app.buffer.Vector4
import app.util.Interpolation
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureFactory

class RippleSimulation {
    private val quadRenderer = QuadDrawer()
    private lateinit var renderer: RenderStage
    private lateinit var fbo: FrameBuffer
    /**
     * Indexed 0 spring, 1 liquid, 2 normals, in the order init loads them; simulate binds only 1
     * and 2.
     */
    private lateinit var interactiveShaders: Array<ShaderProgram>
    /**
     * Entries 0 and 1 hold the ping-pong simulation state and entry 2 receives the normals;
     * release disposes all three.
     */
    private lateinit var interactiveData: Array<BaseTexture>
    /**
     * Counts simulate runs. Its parity picks which state texture is read and which is written, and
     * 0 marks the first, initializing run.
     */
    private var frame = 0
    private var size = 256
    /**
     * When true, points that land outside the unit square are dropped; when false they wrap around
     * it.
     */
    private var rejectOutside = false
    /**
     * Touch points by id; a value equal to Vector4(-100f) means the point has not been placed yet.
     */
    private val points = kotlin.collections.mutableMapOf<Int, Vector4>()
    /**
     * Position in points where takeNextPoint resumes its round-robin search.
     */
    private var cursor = 0
    /**
     * Only grows, so an id is never handed out twice, even after removePoint.
     */
    private var nextId = 0
    private lateinit var type: RippleType
    /**
     * Sent to the liquid shader as the fourth component of params0.
     */
    var touchDepth = -100f
    var scale = 1f
    var strength = 1f
    var damping = 0.98f
    var origin = ControlPoint(0f)
    private var intensity = -100f
    private var radius = 0f

    /**
     * How strongly the ripples show on the water: the rain's density while it rains (none
     * otherwise), the touch strength for touches.
     */
    val amplitude: Float
        get() = if (type == RippleType.RAIN) max(intensity, 0f) else strength

    /**
     * The rain's density; a negative value means no rain, so no drops fall.
     */
    fun setIntensity(value: Float) {
        intensity = value
    }

    /**
     * The radius of a touch, in units of the simulated square.
     */
    fun setRadius(value: Float) {
        radius = value
    }

    /**
     * The scale that puts the screen's bottom edge on an edge of the simulated square (see
     * computeEdgePoint).
     */
    fun computeScale(water: WaterLayer): Float {
        // computeEdgePoint returns 1 + f*scale, so subtracting 1 and dividing by scale recovers f.
        // The result |1/f| puts the edge exactly one unit from 1. Example: f = -0.25 gives a scale
        // of 4, and the edge's y becomes 1 + (-0.25 * 4) = 0.
        val f = (computeEdgePoint(water).y - 1f) / scale
        return abs(1f / f)
    }

    /**
     * Deletes the shaders and textures that init made.
     */
    fun release() {
        for (shader in interactiveShaders) {
            renderer.shaders.dispose(shader)
        }
        for (texture in interactiveData) {
            texture.dispose()
        }
        // Resetting frame makes the next simulate run count as the first one, so it sends is_init
        // again.
        frame = 0
    }

    private fun screenToWater(water: WaterLayer, p: rs.lib.mp.pixi.Point2): ControlPoint {
        // Maps the [0,1] point to [-1,1] and stretches x by half the aspect ratio held in
        // pixelScale.z.
        val n = ControlPoint(p.x * 2 - 1, p.y * 2 - 1)
        n.x *= water.pixelScale[2] * 0.5f
        // A view ray whose depth is the WaterLayer's params[0], turned by its rotation.
        val o = Vector3(n.x, -n.y, water.params[0])
        o.set(o.copy().transform(water.rot))
        val o1 = Vector3(0f, water.params[0], -3f)
        o.normalize()
        // Ratio of o1's z to the ray's z. A positive ratio returns the -100 sentinel, so only rays
        // whose z sign differs from o1's are projected.
        val f = o1.z / o.z
        if (f > 0f) {
            return ControlPoint(-100f)
        }
        // Moves from o1 along the ray by f in x and y, then scales by -scale so grid units match
        // computeScale's.
        val n1 = (o1.xy() + o.xy() * f) * -this.scale
        // Shifts by origin; x also gains 1, so an origin.x of 1 leaves x as it was.
        n1.x -= origin.x - 1
        n1.y += origin.y
        if (this.rejectOutside) {
            if (n1.x < 0 || n1.x > 1 || n1.y < 0 || n1.y > 1) {
                return ControlPoint(-100f)
            }
        } else {
            // floatMod wraps into the unit square, so rain ripples tile instead of being dropped.
            n1.x = Interpolation.floatMod(n1.x, 1f)
            n1.y = Interpolation.floatMod(n1.y, 1f)
        }
        return n1
    }

    val normalsData: BaseTexture get() = interactiveData[2]

    fun clearBuffers() {
        interactiveShaders[0].bind()
        interactiveShaders[1].bind()
        interactiveShaders[2].bind()
        interactiveData[0].uploadData(null)
        interactiveData[1].uploadData(null)
        interactiveData[2].uploadData(null)
    }

    fun computeEdgePoint(water: WaterLayer): ControlPoint {
        val o = Vector3(0f, -1f, water.params[0])
        o.set(o.copy().transform(water.rot))
        val o1 = Vector3(0f, water.params[0], -3f)
        o.normalize()
        // Builds the same ray as screenToWater, for the bottom of the screen (y = -1). f is o1.y
        // minus the ray's y scaled by the same o1.z / o.z ratio, and the returned point sits at
        // horizontal centre 0.5.
        val f = o1.y - o.y * (o1.z / o.z)
        return ControlPoint(0.5f, 1f + f * this.scale)
    }

    fun takeNextPoint(): Vector4 {
        var p = Vector4(-100f)
        // Advancing before the search makes the point returned last time come last. Two calls per
        // frame therefore return different points when two are pending. points must not be empty
        // here, because of the modulo; simulate only calls this with points present.
        this.cursor = (this.cursor + 1) % points.size
        // Search from the cursor onwards first, then wrap around to the start
        var i = -1
        var k = 0
        for (v in points.values) {
            if (k >= cursor && v.current != v.target) {
                i = k
                p = v
                break
            }
            k++
        }
        // No pending point was found at or after the cursor, so the points before it are searched.
        if (i == -1) {
            k = 0
            for (v in points.values) {
                if (k < cursor && v.current != v.target) {
                    i = k
                    p = v
                    break
                }
                k++
            }
        }
        // The copy keeps the pending current position, and setting target = current afterwards
        // clears the pending state. If nothing was pending, p is the local sentinel: the copy is
        // Vector4(-100f) and the cursor becomes -1, which the next call advances to 0.
        val p1 = p.copy()
        this.cursor = i
        p.target = p.current
        return p1
    }

    fun init(renderer: RenderStage, fbo: FrameBuffer, g: Int, h: Boolean, type: RippleType) {
        this.renderer = renderer
        this.fbo = fbo
        this.size = g
        this.rejectOutside = h
        this.type = type
        // Either the TOUCH or the RAIN macro is compiled into all three shaders.
        val set = setOf(if (type == RippleType.TOUCH) "TOUCH" else "RAIN")
        interactiveShaders = arrayOf(
            renderer.shaders.loadShader(renderer, "landscape/share/water/shaders" + "/interactive_spring.glsl", set),
            renderer.shaders.loadShader(renderer, "landscape/share/water/shaders" + "/interactive_liquid.glsl", set),
            renderer.shaders.loadShader(renderer, "landscape/share/water/shaders" + "/interactive_normals.glsl", set),
        )
        // The two state textures share the flags j, and rejectOutside changes only the i part
        // passed to all three.
        val i = if (h) 0 else 32
        val j = i or 2
        interactiveData = arrayOf(
            TextureFactory.createTexture(renderer.manager, g, g, 2, j, 1),
            TextureFactory.createTexture(renderer.manager, g, g, 2, j, 1),
            TextureFactory.createTexture(renderer.manager, g, g, 4, i or 16, 0),
        )
    }

    fun addPoint(): Int {
        // The new point starts as the -100 sentinel, which updatePoint treats as unplaced.
        val pair = Pair(nextId, Vector4(-100f))
        points[pair.first] = pair.second
        nextId++
        return pair.first
    }

    fun updatePoint(water: WaterLayer, p: rs.lib.mp.pixi.Point2, i: Int) {
        // Unknown or negative ids are ignored, and so is any call before the WaterLayer is
        // initialized, because screenToWater reads its rotation and params.
        if (!points.containsKey(i) || i < 0 || !water.isInitialized) {
            return
        }
        val n = screenToWater(water, p)
        val p0 = points[i]!!
        // First placement sets both current and target, so takeNextPoint sees nothing pending
        // until a later move changes current. The age grows by two grid cells, for example 2/512
        // on the touch grid.
        if (p0 == Vector4(-100f)) {
            p0.current = n
            p0.target = n
            p0.age += 2f / size
        } else {
            // Only current changes, leaving current != target as a pending move.
            p0.current = n
        }
    }

    fun removePoint(i: Int) {
        points.remove(i)
    }

    fun simulate(f: Float, f1: Float, z: Boolean) {
        // When not playing, only the first, initializing step runs; later calls return without
        // touching the textures.
        if (!z && frame > 0) {
            return
        }
        // Ping-pong: frame 0 reads texture 0 and writes 1, and frame 1 reads 1 and writes 0.
        val i = frame % 2
        val i1 = (frame + 1) % 2
        // Time step scaled by strength and capped at 1. For example, a delta of 0.01 s with
        // strength 0.8 gives 0.64, and dt carries sqrt(0.64) = 0.8 beside it.
        val min = minOf(80f * f * strength, 1f)
        fbo.resize(size, size)
        interactiveShaders[1].bind()
        interactiveShaders[1].setUniformVector4(
            "params0", floatArrayOf(
                size.toFloat(),
                size.toFloat(), f1, touchDepth
            ), 1
        )
        // At most two pending touches are sent per frame, and with no points both slots get the
        // -100 sentinel; the rain type sets no touch uniforms.
        if (type == RippleType.TOUCH) {
            if (points.isNotEmpty()) {
                val p = takeNextPoint().interpolate(Vector4(size.toFloat()))
                val p1 = takeNextPoint().interpolate(Vector4(size.toFloat()))
                interactiveShaders[1].setUniformVector4("touch0", p.toArray(), 1)
                interactiveShaders[1].setUniformVector4("touch1", p1.toArray(), 1)
            } else {
                val p = Vector4(-100f)
                interactiveShaders[1].setUniformVector4("touch0", p.toArray(), 1)
                interactiveShaders[1].setUniformVector4("touch1", p.toArray(), 1)
            }
        }
        // the rain's density (negative: no rain) and the touch radius
        interactiveShaders[1].setUniformVector2("drops", floatArrayOf(intensity, radius), 1)
        interactiveShaders[1].setUniformVector4("dt", floatArrayOf(min, sqrt(min), damping, 0f), 1)
        interactiveShaders[1].setUniformInt("is_init", if (this.frame == 0) 1 else 0)
        fbo.bind()
        // The render target is the texture not being read, with the previous state bound on unit 0
        // as input.
        fbo.setTexture(0, interactiveData[i1], true)
        interactiveData[i].bind(0)
        quadRenderer.drawQuad(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        // Runs after each pass, so the previous framebuffer and viewport are back before the next
        // bind.
        fbo.restoreViewport()
        interactiveShaders[2].bind()
        interactiveShaders[2].setUniformVector2("resolution", floatArrayOf(size.toFloat(), size.toFloat()), 1)
        fbo.bind()
        // The second pass writes normals into texture 2 from the state just written (i1), which is
        // bound on unit 1.
        fbo.setTexture(0, interactiveData[2], true)
        interactiveData[i1].bind(1)
        quadRenderer.drawQuad(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        fbo.restoreViewport()
        // Marks the normals output as flipped for whoever samples normalsData.
        interactiveData[2].isFlipped = true
        frame++
    }

    enum class RippleType {
        RAIN, TOUCH
    }

    companion object
}
