/*
 * Renders mirrored copies of registered display objects into an offscreen texture. Once on stage,
 * the texture is created on the renderer's pending queue and the framebuffer is made lazily by
 * updateReflectionSize; resizes and dropped surfaces reschedule that sizing. accept then draws
 * each reflection through the framebuffer with a vertical flip around a level taken from the
 * object's pivot, restoring the renderer's matrix, clip and scale after each one.
 */
package yo.lib.mp.gl.landscape.core

import app.observable.LandscapeContext
import app.buffer.FrameBuffer
import gl.GlState
import java.util.ArrayList
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayVisitor
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureFactory

class LandscapeReflection(private val context: LandscapeContext) : DisplayObjectContainer(), DisplayVisitor {
    /**
     * One mirrored object: alpha is passed to the renderer as its scale while drawing, and offset
     * is added to the object's pivotY to place the mirror level.
     */
    open class Reflection(val dob: DisplayObject) {
        var alpha: Float = 1.0f
        open val offset: Float = 0f
    }

    private var framebuffer: FrameBuffer? = null
    private var rendering = false
    private var disposeOnStageRemoved = false

    var enabled = false
    lateinit var renderTexture: BaseTexture

    private val reflections = ArrayList<Reflection>()
    private val matrix = MatrixUtils.identity3()
    private val clipRect = Rectangle()
    private val tmpPoint = rs.lib.mp.pixi.Point2()

    init {
        name = "landscapeReflection"
    }

    fun addReflection(reflection: Reflection) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: Reflection) {
        reflections.remove(reflection)
    }

    override fun accept(renderer: RenderStage) {
        // The framebuffer must exist; it is created only in updateReflectionSize and is null again
        // after a dropped surface until that queued sizing runs.
        val framebuffer = this.framebuffer ?: error("Required value was null.")
        framebuffer.bind()
        framebuffer.setTexture(0, renderTexture, true)
        framebuffer.checkStatus("LandscapeReflection.render()")
        // Unpacks a 0xRRGGBB int into float channels, e.g. 0x336699 gives 0.2, 0.4, 0.6, with
        // alpha always 1.
        val c = context.clearColor.value
        GlState.setClearColor(
            ((c shr 16) and 0xff) / 255f,
            ((c shr 8) and 0xff) / 255f,
            (c and 0xff) / 255f,
            1f
        )
        GlState.setViewport(GlState.viewport)
        rendering = true
        renderer.requestUpdate()

        for (reflection in reflections) {
            val target = reflection.dob
            tmpPoint.x = 0f
            tmpPoint.y = target.pivotY + reflection.offset
            target.localToGlobal(tmpPoint, tmpPoint)
            val reflectionLevel = tmpPoint.y
            // Mirror vertically around the reflection level
            MatrixUtils.setIdentity2d(matrix)
            matrix[2] = 0f
            matrix[4] = -1f
            // With the -1 and the translation, y maps to 2*level - y: for level 300 a point at y
            // 250 lands at 350 and the level itself stays put.
            matrix[5] = 2 * reflectionLevel
            // Mirror the clip rectangle the same way
            val clip = target.getWorldClipRect()
            var d1 = clip.y - reflectionLevel
            d1 = -d1 + reflectionLevel
            var d0 = clip.y + clip.height - reflectionLevel
            d0 = -d0 + reflectionLevel
            clipRect.set(clip)
            clipRect.y = d0
            // Example with level 300 and clip y 100, height 150: d1 = 500, d0 = 350, so the
            // flipped clip starts at 350 with height 150; the bottom edge becomes the top.
            clipRect.height = d1 - d0
            renderer.viewMatrix = matrix
            renderer.clipRect = clipRect
            renderer.scale = reflection.alpha
            renderer.drawObject(target)
            // Cleared after each draw so later rendering is not mirrored or clipped.
            renderer.viewMatrix = null
            renderer.clipRect = null
            renderer.scale = 1f
        }

        renderer.clearUpdateRequest()
        rendering = false
        framebuffer.restoreViewport()
    }

    override fun doDispose() {
        // renderTexture is lateinit and set only in the queued callback, so disposal before that
        // callback ran must skip it.
        if (::renderTexture.isInitialized) {
            renderTexture.dispose()
        }
        framebuffer?.release()
    }

    override fun doStageAdded() {
        val stage = stage ?: error("Required value was null.")
        val renderer = stage.renderer
        val manager = renderer.manager
        val width = renderer.viewWidth
        val height = renderer.viewHeight
        renderer.enqueuePending {
            // The queued work may run after disposal, hence the check here and in the other queued
            // callbacks.
            if (isDisposed) return@enqueuePending
            renderTexture = TextureFactory.createTexture(
                manager,
                width,
                height,
                4,
                28,
                0
            )
            updateReflectionSize()
            // enabled turns true only after the texture exists and has been sized.
            enabled = true
        }

        renderer.resizeEvent.add(::onRendererResize)
        renderer.onExitFrame.add(::onSurfaceDropped)
    }

    override fun doStageRemoved() {
        val renderer = stage?.renderer ?: error("Required value was null.")
        renderer.resizeEvent.remove(::onRendererResize)
        renderer.onExitFrame.remove(::onSurfaceDropped)
        if (disposeOnStageRemoved && !isDisposed) {
            dispose()
        }
    }

    private fun onRendererResize(e: Any?) {
        val renderer = stage?.renderer ?: error("Required value was null.")
        renderer.enqueuePending {
            if (isDisposed) return@enqueuePending
            updateReflectionSize()
        }
    }

    private fun onSurfaceDropped(e: Any?) {
        val renderer = stage?.renderer ?: error("Required value was null.")
        renderer.enqueuePending {
            if (isDisposed) return@enqueuePending
            framebuffer?.release()
            framebuffer = null
            updateReflectionSize()
        }
    }

    private fun updateReflectionSize() {
        val stage = stage ?: return
        val renderer = stage.renderer
        val width = renderer.viewWidth
        val height = renderer.viewHeight
        renderTexture.resize(width, height)
        var fb = framebuffer
        if (fb == null) {
            fb = FrameBuffer(renderer, width, height)
            framebuffer = fb
            fb.restoreViewport()
        } else {
            fb.resize(width, height)
        }
    }
}
