/*
 * Manages an OpenGL framebuffer object and up to four color-attachment textures, all through
 * GlWrapper calls. The constructor and bind save the currently bound framebuffer and viewport,
 * bind this framebuffer and, in bind, set the viewport to width by height. restoreViewport rebinds
 * the saved framebuffer and clears the dirty flag. textures records what sits in each attachment
 * slot, while attachmentTextures holds only the textures created by attachTexture, which this
 * class disposes on re-attach and release. Each bind should be followed by restoreViewport before
 * the next bind, because bind overwrites the saved binding every time.
 */
package app.buffer

import app.core.Logger
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureFactory

class FrameBuffer(private val renderer: RenderStage, private var width: Int, private var height: Int) {
    /**
     * Bounds both slot arrays and the attach loop in bind; attachTexture, setTexture or getTexture
     * with an index of 4 or more throws ArrayIndexOutOfBoundsException.
     */
    private val MAX_ATTACHMENTS = 4

    /**
     * Single-element array because the GL gen and delete calls take arrays; release sets it to 0.
     */
    private val framebufferId = IntArray(1)
    private val textures: Array<BaseTexture?> = arrayOfNulls(MAX_ATTACHMENTS)
    private val attachmentTextures: Array<BaseTexture?> = arrayOfNulls(MAX_ATTACHMENTS)
    /**
     * Holds x, y, width and height as read from GL, for restoreViewport to put back.
     */
    private val viewport = intArrayOf(0, 0, 0, 0)
    private val savedFramebuffer = IntArray(1)
    /**
     * Set by the constructor and bind, cleared by restoreViewport; it gates both the clear in
     * flush and the viewport restore.
     */
    private var dirty = false

    init {
        // save current framebuffer (to restore back it)
        GlWrapper.getIntegerv(GlWrapper.framebufferBinding(), savedFramebuffer)
        GlWrapper.getIntegerv(GlWrapper.viewportParam(), viewport)

        // create fbo
        GlWrapper.genFramebuffers(1, framebufferId)
        GlWrapper.bindFramebuffer(GlWrapper.framebuffer(), framebufferId[0])
        // The constructor leaves this framebuffer bound, so attachTexture and setTexture with
        // resize true attach to it right away.
        dirty = true
    }

    fun bind() {
        bind(false)
    }

    fun bind(attachTextures: Boolean) {
        dirty = true

        // read current viewport and framebuffer
        GlWrapper.getIntegerv(GlWrapper.viewportParam(), viewport)
        // A second bind without restoreViewport in between would save this framebuffer's own id
        // here, and restoreViewport would then not return to the outer binding.
        GlWrapper.getIntegerv(GlWrapper.framebufferBinding(), savedFramebuffer)

        // bind
        GlWrapper.bindFramebuffer(GlWrapper.framebuffer(), framebufferId[0])

        // attach textures (if need)
        if (attachTextures) {
            // Slots are attached from 0 upward and the loop stops at the first empty slot. With
            // slots 0 and 1 set, 2 empty and 3 set, only 0 and 1 are attached; nothing is attached
            // when slot 0 is empty.
            if (textures[0] != null) {
                var i = 0
                var attachment = 0
                val count = MAX_ATTACHMENTS
                // i only caps the loop at MAX_ATTACHMENTS passes; attachment is the slot and
                // color-attachment index.
                while (i++ < count) {
                    val texture = textures[attachment] ?: break
                    GlWrapper.framebufferTexture2D(
                        GlWrapper.framebuffer(),
                        GlWrapper.colorAttachment0() + attachment,
                        GlWrapper.texture2d(),
                        texture.nativeId,
                        0
                    )
                    attachment++
                }
            }
        }

        // setup viewport
        GlWrapper.viewport(0, 0, width, height)
    }

    /**
     * Only checks that the id names a framebuffer, not that it is complete.
     */
    fun checkComplete() {
        if (!GlWrapper.isFramebuffer(framebufferId[0])) {
            Logger.severe("Not a framebuffer")
        }
    }

    /**
     * Queries the framebuffer that is currently bound, so call it between bind and
     * restoreViewport; from tags the log line with the caller.
     */
    fun checkStatus(from: String) {
        val status = GlWrapper.checkFramebufferStatus(GlWrapper.framebuffer())
        if (status != GlWrapper.framebufferComplete()) {
            val message = when (status) {
                GlWrapper.framebufferUnsupported() -> "OpenGL framebuffer: unsupported"
                GlWrapper.framebufferIncomplete() -> "OpenGL framebuffer: incomplete attachment\n"
                GlWrapper.framebufferMissing() -> "OpenGL framebuffer: incomplete missing attachment\n"
                GlWrapper.framebufferIncompleteDimensions() -> "OpenGL framebuffer: incomplete dimensions\n"
                else -> "OpenGL framebuffer: unknown error id:0x$status\n"
            }
            Logger.severe("ERROR: $message, $from")
        }
    }

    /**
     * Clears the color buffer of whatever framebuffer is bound, and only while dirty, that is
     * between a bind and restoreViewport.
     */
    fun flush() {
        if (!dirty) return

        GlWrapper.clear(GlWrapper.colorBufferBit())
    }

    /**
     * Creates a texture of the current framebuffer size, so the size check in setTexture always
     * passes, and attaches it immediately at color attachment index.
     */
    fun attachTexture(index: Int, wrapMode: Int, scaleMode: Int, multisample: Int) {
        if (width == 0 || height == 0) {
            Logger.severe("ERROR: Wrong attachment size = $width${"x"}$height")
            return
        }

        // Only textures created here are disposed; a texture placed in a slot with setTexture
        // stays owned by the caller.
        if (attachmentTextures[index] != null) {
            attachmentTextures[index]?.dispose()
        }

        val texture = TextureFactory.createTexture(renderer.manager, width, height, wrapMode, scaleMode, multisample)
        attachmentTextures[index] = texture
        setTexture(index, texture, true)
    }

    fun getTexture(index: Int): BaseTexture? {
        return textures[index]
    }

    /**
     * Returns the live array, so writes by the caller change which textures bind(true) attaches.
     */
    fun getTextures(): Array<BaseTexture?> {
        return textures
    }

    fun getAttachmentTextures(): Array<BaseTexture?> {
        return attachmentTextures
    }

    /**
     * Disposes only the created textures; the slot arrays keep their references after release.
     */
    fun release() {
        for (texture in attachmentTextures) {
            texture?.dispose()
        }
        GlWrapper.deleteFramebuffers(1, framebufferId)
        framebufferId[0] = 0
    }


    /**
     * A zero size is logged but still applied. Each side is clamped to renderer.maxTextureSize, so
     * with a maximum of 4096 a request of 5000x3000 becomes 4096x3000.
     */
    fun resize(nWidth: Int, nHeight: Int) {
        if (nWidth == width && nHeight == height) return

        width = nWidth
        height = nHeight
        if (width == 0 || height == 0) {
            Logger.severe("ERROR: Wrong framebuffer size $width${"x"}$height")
        }
        if (Math.max(width, height) > renderer.maxTextureSize) {
            Logger.severe("ERROR: FrameBuffer::resize() size is greater than maximum size ($width${"x"}$height) maximum:%i")
            width = Math.min(width, renderer.maxTextureSize)
            height = Math.min(height, renderer.maxTextureSize)
        }
        var count = 0

        GlWrapper.checkError("FrameBuffer.resize 1")
        
        // check required
        for (texture in textures) {
            if (texture != null) {
                count++
            }
        }
        // With no texture in any slot there is nothing to resize, but the new size still applies
        // to later attachments and to the viewport in bind.
        if (count == 0) return


        // Binds without re-attaching, so the existing attachments are resized in place.
        bind()

        // resize textures
        for (texture in attachmentTextures) {
            texture?.resize(nWidth, nHeight)
        }
        
        checkStatus("FrameBuffer.resize 2")
        
        // restore viewport an framebuffer
        restoreViewport()

        GlWrapper.checkError("FrameBuffer.resize 3")
    }


    /**
     * The texture must match the framebuffer size exactly, otherwise the slot is left unchanged.
     * With resize false the texture is only recorded, and a later bind(true) attaches it.
     */
    fun setTexture(position: Int, texture: BaseTexture, resize: Boolean) {
        if (texture.width != width || texture.height != height) {
            Logger.severe("ERROR: Wrong texture size = ${texture.width}x${texture.height}. Requires ${width}x$height")
            return
        }
        textures[position] = texture

        // attach texture to current framebuffer
        if (resize) {
            val textarget = GlWrapper.texture2d()
            // The texture is bound to unit 0 and attached to the framebuffer that is bound at this
            // moment, so this framebuffer must be bound first.
            texture.bind(0)
            GlWrapper.framebufferTexture2D(
                GlWrapper.framebuffer(),
                GlWrapper.colorAttachment0() + position,
                textarget,
                texture.nativeId,
                0
            )
        }
    }


    /**
     * Swaps slots a and b in both arrays without any GL call; after swapAttachments(0, 1), a
     * bind(true) puts the former slot 1 texture on color attachment 0.
     */
    fun swapAttachments(a: Int, b: Int) {
        var t: BaseTexture?
        var rt: BaseTexture?

        // user textures
        t = textures[b]
        textures[b] = textures[a]
        textures[a] = t

        // framebuffer textures
        rt = attachmentTextures[b]
        attachmentTextures[b] = attachmentTextures[a]
        attachmentTextures[a] = rt
    }


    fun restoreViewport() {
        // The viewport is restored only after a bind, but the saved framebuffer is rebound on
        // every call.
        if (dirty) {
            GlWrapper.viewport(viewport[0], viewport[1], viewport[2], viewport[3])
        }
        GlWrapper.bindFramebuffer(GlWrapper.framebuffer(), savedFramebuffer[0])
        dirty = false
    }
}
