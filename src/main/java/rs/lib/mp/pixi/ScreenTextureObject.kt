/*
 * Renders one chosen child display object off-screen into a texture the size of the renderer's
 * view times scale, and shows that texture through sprite. Once on stage, it queues a deferred
 * resizeTextures on the renderer and listens for resize events, so the texture and frame buffer
 * are created lazily and later resized in place. accept binds the frame buffer, attaches the
 * texture, sets the clear color from the packed color value and draws renderedChild between an
 * update request and its clearing. When removed from the stage it stops listening and, if
 * disposeWhenRemoved is set, detaches renderedChild and disposes itself.
 */
package rs.lib.mp.pixi

import app.core.Logger
import app.buffer.FrameBuffer
import gl.GlState

class ScreenTextureObject : DisplayObjectContainer(), DisplayVisitor {
    /**
     * Created on the first resizeTextures call, so every other use checks isInitialized or runs
     * after that call.
     */
    lateinit var renderTexture: BaseTexture
    private var frameBuffer: FrameBuffer? = null
    var renderedChild: DisplayObject? = null
    var disposeWhenRemoved = false
    val sprite = Bitmap2(null)
    private var isRendering = false
    private var color = 0L

    init {
        sprite.name = "texture-sprite"
    }

    private fun resizeTextures() {
        val stage = requireStage()
        val screenManager = stage.renderer.manager
        // Example: a 1280x720 view with scale 0.5 gives 640x360; toInt drops any fraction.
        val w = (stage.renderer.viewWidth * scale).toInt()
        val h = (stage.renderer.viewHeight * scale).toInt()
        // The first call creates the texture and points sprite at a region over it; later calls
        // only resize the existing texture.
        if (!::renderTexture.isInitialized) {
            renderTexture =
                TextureFactory.createTexture(screenManager, w, h, 4, 28, 0)
            val region = TextureRegion(this.renderTexture)
            this.sprite.setTextureRegion(region)
        }
        this.renderTexture.resize(w, h)
        val frameBuffer = frameBuffer
        if (frameBuffer == null) {
            val frameBuffer = FrameBuffer(stage.renderer, w, h)
            frameBuffer.restoreViewport()
            this.frameBuffer = frameBuffer
        } else {
            frameBuffer.resize(w, h)
        }
    }

    override fun accept(renderer: RenderStage) {
        // Nothing is drawn without renderedChild; checkNotNull throws if accept runs before
        // resizeTextures has created the frame buffer.
        val renderedChild = renderedChild ?: return
        val frameBuffer = checkNotNull(frameBuffer)
        frameBuffer.bind()
        frameBuffer.setTexture(0, this.renderTexture, true)
        frameBuffer.checkStatus("ScreenTextureObject.render()")
        // The color is packed as ARGB in the low 32 bits; for example 0x80FF0000 gives r=1, g=0,
        // b=0 and a=128/255, about 0.5.
        val color = this.color
        val r = (color shr 16 and 0xffL).toFloat() / 0xffL
        val g = (color shr 8 and 0xffL).toFloat() / 0xffL
        val b = (color and 0xffL).toFloat() / 0xffL
        val a = (color shr 24 and 0xffL).toFloat() / 0xffL
        GlState.setClearColor(r, g, b, a)
        GlState.setViewport(GlState.viewport)
        isRendering = true
        renderer.requestUpdate()
        renderer.drawObject(renderedChild)
        renderer.clearUpdateRequest()
        isRendering = false
        // Puts the viewport back after drawing into the off-screen target.
        frameBuffer.restoreViewport()
    }

    override fun addChild(child: DisplayObject) {
        // Uses sprite's position in children as the insertion index, so when sprite is a child,
        // new children go just before it.
        return super.addChildAt(child, children.indexOf(sprite))
    }

    override fun doDispose() {
        if (::renderTexture.isInitialized) {
            renderTexture.dispose()
        }
        frameBuffer?.release()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val renderer = requireStage().renderer
        // Deferred to the renderer's pending queue; the isOnStage check skips the resize if the
        // object left the stage before the task ran.
        renderer.enqueuePending {
            if (!isOnStage) return@enqueuePending
            resizeTextures()
        }
        // The same bound reference ::onRendererResize is removed in doStageRemoved; bound
        // references with the same receiver and function compare equal, so removal matches this
        // registration.
        renderer.resizeEvent.addFunction(::onRendererResize)
    }

    override fun doStageRemoved() {
        val renderer = requireStage().renderer
        renderer.resizeEvent.removeFunction(::onRendererResize)
        // Detaches renderedChild before disposing, and the isDisposed check keeps a second removal
        // from disposing twice.
        if (disposeWhenRemoved) {
            if (!isDisposed) {
                if (renderedChild != null) {
                    removeRenderedChild()
                }
                dispose()
            }
        }
        super.doStageRemoved()
    }

    fun onRendererResize(ev: Any?) {
        Logger.info("onRendererResize()")
        resizeTextures()
    }

    fun removeRenderedChild() {
        renderedChild?.let {
            // The child is removed from children only if it is still parented here, but the
            // renderedChild reference is cleared either way.
            if (it.parent == this) {
                super.removeChild(it)
            }
            this.renderedChild = null
        }
    }
}
