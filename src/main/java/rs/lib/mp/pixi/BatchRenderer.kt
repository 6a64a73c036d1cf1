/*
 * Draws the stage's display tree with OpenGL by packing quads into one vertex array and drawing
 * each batch with a single call. render clears the screen, selects the normal shader and walks the
 * tree through drawObject. drawObject sends Quad and Bitmap2 nodes to drawQuad and
 * drawTexturedQuad, sends custom GL objects and visitor nodes to their own paths, and handles
 * masks through the stencil buffer. The quad paths append 48 floats per quad and call flush
 * whenever the texture, blend mode, clip, flip state or capacity changes; flush uploads the batch,
 * sets blending and scissor, and draws with the shared index buffer. useShader must set
 * activeShader before any flush, and each path that draws on its own flushes the pending batch
 * first so draw order is kept.
 */
package rs.lib.mp.pixi

import app.core.CrashReporter
import app.core.Logger
import app.buffer.FloatArrayBuffer
import app.buffer.GlWrapper
import app.buffer.ShaderProgram
import app.buffer.ShortBufferHolder
import kotlin.math.roundToInt

class BatchRenderer(
    private val renderer: RenderStage,
) {
    /**
     * Holds 4 vertices of 12 floats per quad, so quad i starts at float i * 48; 2048 quads need
     * 98304 floats.
     */
    private val vertexData = FloatArray(12 * 4 * MAX_QUADS)

    private val indexData = ShortArray(6 * MAX_QUADS)

    private val vertexBuffer = FloatArrayBuffer(vertexData.size)

    /**
     * Must stay declared after indexData, because createIndexBuffer fills that array during
     * construction; the indices never change afterwards.
     */
    private val indexBuffer = createIndexBuffer()

    /**
     * Texture instance of the pending batch; drawTexturedQuad flushes when a different instance
     * arrives, and flush resets it to null.
     */
    private var currentTexture: BaseTexture? = null

    /**
     * Clip of the pending batch; flush applies it as the scissor box and resets it to null.
     */
    private var currentClip: Rectangle? = null

    private var currentMask: DisplayObject? = null

    /**
     * Holds the last textured quad's hasReadyTexture value, which is compared to break batches and
     * which flush uses to pick the source blend factor.
     */
    private var currentFlipped = false

    private var normalShader: ShaderProgram? = null
    private var discardShader: ShaderProgram? = null
    private var activeShader: ShaderProgram? = null

    private var lastFlushCount = 0

    /**
     * Counts batch draws plus custom and visitor draws since the last render started; render moves
     * it into lastFlushCount.
     */
    private var flushCount = 0

    private var lastQuadCount = 0

    private var quadCount = 0

    /**
     * Number of quads written to vertexData but not yet drawn; it is also the slot the next quad
     * is written into.
     */
    private var batchQuadCount = 0

    private var disposed = false

    /**
     * -1 means no batch has started; flush does not reset these, so the next quad is compared
     * against the last batch's values.
     */
    private var batchTextureId = -1
    private var batchBlendMode = -1

    private fun createIndexBuffer(): ShortBufferHolder {
        // Two triangles per quad: (0, 1, 2) and (0, 2, 3)
        for (i in 0 until MAX_QUADS) {
            // Worked example: quad 1 gets indices 4, 5, 6 and 4, 6, 7, sharing the diagonal
            // between vertices 0 and 2.
            val iIndex = i * 6
            val iVertex = i * 4
            indexData[iIndex + 0] = (iVertex + 0).toShort()
            indexData[iIndex + 1] = (iVertex + 1).toShort()
            indexData[iIndex + 2] = (iVertex + 2).toShort()

            indexData[iIndex + 3] = (iVertex + 0).toShort()
            indexData[iIndex + 4] = (iVertex + 2).toShort()
            indexData[iIndex + 5] = (iVertex + 3).toShort()
        }
        val buffer = ShortBufferHolder(indexData.size)
        buffer.put(indexData)
        // Rewinds so a draw reads from the first index.
        buffer.setPosition(0)
        return buffer
    }

    /**
     * Both variants are built from the same source file and differ only by the WITH_DISCARD define
     * passed to the loader.
     */
    private fun createShader(withDiscard: Boolean): ShaderProgram {
        return renderer.shaders.loadShader(
            renderer,
            "shaders/render_batch.glsl",
            (if (withDiscard) setOf("WITH_DISCARD") else emptySet())
        )
    }

    private fun drawCustomObject(obj: GlDisplayObject) {
        // Pending quads go out first so they stay beneath whatever the object draws itself.
        flush()
        val gl = GlWrapper
        // The renderer's clip override wins over the object's world clip, and checkNotNull throws
        // if both are null; a zero-area clip means no scissor.
        val myClip = checkNotNull(renderer.clipRect ?: obj.worldClipRect)
        var haveClip = myClip.area > 0
        if (haveClip) {
            gl.enable(gl.scissorTest())
            // GL scissor origin is bottom-left, so y is flipped using the viewport height
            val hpx = (-2.0 / renderer.projectionMatrix[5]).roundToInt()
            val x = myClip.x.toInt()
            val y = myClip.y.toInt()
            val w = myClip.width.toInt()
            val h = myClip.height.toInt()
            gl.scissor(x, hpx - y - h, w, h)
        }
        obj.render(renderer, renderer.projectionMatrix)
        if (haveClip) {
            gl.disable(gl.scissorTest())
        }
        // Counted so getLastFlushCount includes custom draws.
        flushCount++
    }

    private fun drawChildren(container: DisplayObjectContainer) {
        val children = container.children
        for (i in 0 until children.size) {
            val child = children[i]
            // A hidden child is skipped together with its whole subtree.
            if (child.isWorldVisible()) {
                drawObject(child)
            }
        }
    }

    private fun drawRendererNode(node: DisplayVisitor) {
        flush()
        val saveViewMatrix = renderer.viewMatrix
        val saveClip = renderer.clipRect
        // Cleared so the visitor draws with untransformed coordinates and each object's own clip;
        // both are restored after accept returns.
        renderer.viewMatrix = null
        renderer.clipRect = null
        node.accept(renderer)
        renderer.viewMatrix = saveViewMatrix
        renderer.clipRect = saveClip
        flushCount++
    }

    private fun drawQuad(quad: Quad) {
        val clip = checkNotNull(renderer.clipRect ?: quad.worldClipRect)
        val textureId = quad.nativeId
        val blendMode = quad.blendMode
        // Any one of these ends the current batch: the buffer is full, a different texture id
        // arrives while one is set, the blend mode differs, or the clip differs. After that flush,
        // the quad opens a new batch at slot 0.
        if (batchQuadCount >= MAX_QUADS) {
            flush()
        } else if (batchTextureId != -1 && batchTextureId != textureId) {
            flush()
        } else if (batchBlendMode != blendMode) {
            flush()
        } else {
            val cCorrer = currentClip
            if (cCorrer != null && !cCorrer.isSameAs(clip)) {
                flush()
            }
        }
        // Corners come as x0, y0 through x3, y3, and the index buffer joins them as triangles (0,
        // 1, 2) and (0, 2, 3); a null array throws here.
        val corners = quad.corners!!
        val colors = quad.colors
        val x0 = corners[0]
        val y0 = corners[1]
        val x1 = corners[2]
        val y1 = corners[3]
        val x2 = corners[4]
        val y2 = corners[5]
        val x3 = corners[6]
        val y3 = corners[7]
        val matrix = quad.worldTransform
        val viewMatrix = renderer.viewMatrix
        // The world matrix is read as rows [a, b, tx, c, d, ty], so X = m0*x + m1*y + m2 and Y =
        // m3*x + m4*y + m5.
        var vma0 = matrix[0]
        var vma1 = matrix[3]
        var vma2 = matrix[1]
        var vma3 = matrix[4]
        var vma4 = matrix[2]
        var vma5 = matrix[5]
        // Premultiplies by the view matrix. Example: view scale 2 with no offset and a world
        // translation of 10 in x gives vma4 = 20, so corner x = 1 maps to 2 + 20 = 22.
        if (viewMatrix != null) {
            vma0 = (viewMatrix[0] * matrix[0] + viewMatrix[1] * matrix[3])
            vma1 = (viewMatrix[3] * matrix[0] + viewMatrix[4] * matrix[3])
            vma2 = (viewMatrix[0] * matrix[1] + viewMatrix[1] * matrix[4])
            vma3 = (viewMatrix[3] * matrix[1] + viewMatrix[4] * matrix[4])
            vma4 = (viewMatrix[0] * matrix[2] + viewMatrix[1] * matrix[5] + viewMatrix[2])
            vma5 = (viewMatrix[3] * matrix[2] + viewMatrix[4] * matrix[5] + viewMatrix[5])
        }
        val worldAlpha = quad.worldAlpha

        val iVertex = batchQuadCount
        val iVertexF = iVertex * 12 * 4

        vertexData[iVertexF + 0] = vma0 * x0 + vma2 * y0 + vma4 // X
        vertexData[iVertexF + 1] = vma1 * x0 + vma3 * y0 + vma5 // Y
        // Untextured quads zero slots 4 to 7 and put each corner's color in slots 8 to 11, which
        // textured quads use for color offsets; only the alpha is scaled by worldAlpha.
        vertexData[iVertexF + 4] = 0f
        vertexData[iVertexF + 5] = 0f
        vertexData[iVertexF + 6] = 0f
        vertexData[iVertexF + 7] = 0f
        vertexData[iVertexF + 8] = colors[0]
        vertexData[iVertexF + 9] = colors[1]
        vertexData[iVertexF + 10] = colors[2]
        vertexData[iVertexF + 11] = colors[3] * worldAlpha

        vertexData[iVertexF + 12] = vma0 * x1 + vma2 * y1 + vma4 // X
        vertexData[iVertexF + 13] = vma1 * x1 + vma3 * y1 + vma5 // Y
        vertexData[iVertexF + 16] = 0f
        vertexData[iVertexF + 17] = 0f
        vertexData[iVertexF + 18] = 0f
        vertexData[iVertexF + 19] = 0f
        vertexData[iVertexF + 20] = colors[4]
        vertexData[iVertexF + 21] = colors[5]
        vertexData[iVertexF + 22] = colors[6]
        vertexData[iVertexF + 23] = colors[7] * worldAlpha

        vertexData[iVertexF + 24] = vma0 * x2 + vma2 * y2 + vma4 // X
        vertexData[iVertexF + 25] = vma1 * x2 + vma3 * y2 + vma5 // Y
        vertexData[iVertexF + 28] = 0f
        vertexData[iVertexF + 29] = 0f
        vertexData[iVertexF + 30] = 0f
        vertexData[iVertexF + 31] = 0f
        vertexData[iVertexF + 32] = colors[8]
        vertexData[iVertexF + 33] = colors[9]
        vertexData[iVertexF + 34] = colors[10]
        vertexData[iVertexF + 35] = colors[11] * worldAlpha

        vertexData[iVertexF + 36] = vma2 * y3 + vma0 * x3 + vma4 // X
        vertexData[iVertexF + 37] = vma3 * y3 + vma1 * x3 + vma5 // Y
        vertexData[iVertexF + 40] = 0f
        vertexData[iVertexF + 41] = 0f
        vertexData[iVertexF + 42] = 0f
        vertexData[iVertexF + 43] = 0f
        vertexData[iVertexF + 44] = colors[12]
        vertexData[iVertexF + 45] = colors[13]
        vertexData[iVertexF + 46] = colors[14]
        vertexData[iVertexF + 47] = colors[15] * worldAlpha

        // Records the state that the next quad is compared against.
        currentClip = clip
        batchTextureId = textureId
        batchBlendMode = blendMode
        batchQuadCount = iVertex + 1
        quadCount++
    }

    private fun drawTexturedQuad(quad: Bitmap2) {
        val image = checkNotNull(quad.requireTexture())
        val frame = image.frame
        // The value from getTextureFrameCount serves as this quad's blend mode, both for the
        // batch-break test and in batchBlendMode.
        val blendMode = quad.getTextureFrameCount()
        val clip = checkNotNull(renderer.clipRect ?: quad.worldClipRect)
        val texture = image.texture
        // When the texture is not marked flipped, each v becomes 1 - v below.
        val flipped = !texture.isFlipped
        val readyTexture = quad.hasReadyTexture()
        val textureId = quad.nativeId
        // Beyond the checks in drawQuad, a different texture instance or a change in
        // hasReadyTexture also ends the batch.
        if (batchQuadCount >= MAX_QUADS) {
            flush()
        } else if (currentTexture != null && currentTexture !== texture) {
            flush()
        } else if (batchTextureId != -1 && batchTextureId != textureId) {
            flush()
        } else if (batchBlendMode != blendMode) {
            flush()
        } else if (currentFlipped != readyTexture) {
            flush()
        } else {
            val cCorrer = currentClip
            if (cCorrer != null && !cCorrer.isSameAs(clip)) {
                flush()
            }
        }
        val corners = quad.corners
        // Without corners the quad spans its frame: (0, 0), (w, 0), (w, h), (0, h).
        var x0 = 0f
        var y0 = 0f
        var x1 = 0f
        var y1 = 0f
        var x2 = 0f
        var y2 = 0f
        var x3 = 0f
        var y3 = 0f
        if (corners != null) {
            x0 = corners[0]
            y0 = corners[1]
            x1 = corners[2]
            y1 = corners[3]
            x2 = corners[4]
            y2 = corners[5]
            x3 = corners[6]
            y3 = corners[7]
        } else {
            x1 = frame.width
            x2 = frame.width
            y2 = frame.height
            y3 = frame.height
        }
        val matrix = quad.worldTransform
        val viewMatrix = renderer.viewMatrix
        var vma0 = matrix[0]
        var vma1 = matrix[3]
        var vma2 = matrix[1]
        var vma3 = matrix[4]
        var vma4 = matrix[2]
        var vma5 = matrix[5]
        if (viewMatrix != null) {
            vma0 = (viewMatrix[0] * matrix[0] + viewMatrix[1] * matrix[3])
            vma1 = (viewMatrix[3] * matrix[0] + viewMatrix[4] * matrix[3])
            vma2 = (viewMatrix[0] * matrix[1] + viewMatrix[1] * matrix[4])
            vma3 = (viewMatrix[3] * matrix[1] + viewMatrix[4] * matrix[4])
            vma4 = (viewMatrix[0] * matrix[2] + viewMatrix[1] * matrix[5] + viewMatrix[2])
            vma5 = (viewMatrix[3] * matrix[2] + viewMatrix[4] * matrix[5] + viewMatrix[5])
        }
        val texW = texture.width
        val texH = texture.height
        val colorMultipliers = quad.colorMultipliers
        val colorOffsets = quad.colorOffsets
        val scale = renderer.scale
        // The renderer scale multiplies the alpha, which goes only into the multiplier's alpha
        // slot of each vertex.
        val worldAlpha = quad.worldAlpha * scale
        val iVertex = batchQuadCount
        val iVertexF = iVertex * 12 * 4

        // Both guards record crash keys about the sprite and its parent and then throw;
        // checkNotNull throws first if the parent is null.
        if (iVertex > 50000) {
            CrashReporter.setIntKey("vIndex", iVertexF)
            CrashReporter.setStringKey("sprite.name", quad.name)
            CrashReporter.setStringKey("sprite", quad.toString())
            CrashReporter.setStringKey("parent.name", checkNotNull(quad.parent).name)
            CrashReporter.setStringKey("parent", quad.parent.toString())
            error("too many myQuadCounts=$batchQuadCount")
        }
        if (iVertexF > 100000) {
            CrashReporter.setIntKey("vIndex", iVertexF)
            CrashReporter.setStringKey("sprite.name", quad.name)
            CrashReporter.setStringKey("sprite", quad.toString())
            CrashReporter.setStringKey("parent.name", checkNotNull(quad.parent).name)
            CrashReporter.setStringKey("parent", quad.parent.toString())
            error("The index is too big")
        }

        // UVs are the frame's edges divided by the texture size: frame x = 32 and width 16 on a
        // 128-wide texture give u0 = 0.25 and u1 = 0.375.
        val u0 = frame.x / texW
        val v0 = frame.y / texH
        val u1 = (frame.x + frame.width) / texW
        val v1 = frame.y / texH
        val u2 = (frame.x + frame.width) / texW
        val v2 = (frame.y + frame.height) / texH
        val u3 = frame.x / texW
        val v3 = (frame.y + frame.height) / texH

        // Layout per vertex: position (2), uv (2), color multiplier (4), color offset (4)
        vertexData[iVertexF + 0] = vma0 * x0 + vma2 * y0 + vma4 // X
        vertexData[iVertexF + 1] = vma1 * x0 + vma3 * y0 + vma5 // Y
        vertexData[iVertexF + 2] = u0
        vertexData[iVertexF + 3] = if (flipped) 1 - v0 else v0
        vertexData[iVertexF + 4] = colorMultipliers[0]
        vertexData[iVertexF + 5] = colorMultipliers[1]
        vertexData[iVertexF + 6] = colorMultipliers[2]
        vertexData[iVertexF + 7] = colorMultipliers[3] * worldAlpha
        vertexData[iVertexF + 8] = colorOffsets[0]
        vertexData[iVertexF + 9] = colorOffsets[1]
        vertexData[iVertexF + 10] = colorOffsets[2]
        vertexData[iVertexF + 11] = colorOffsets[3]

        vertexData[iVertexF + 12] = vma0 * x1 + vma2 * y1 + vma4 // X
        vertexData[iVertexF + 13] = vma1 * x1 + vma3 * y1 + vma5 // Y
        vertexData[iVertexF + 14] = u1 // u
        vertexData[iVertexF + 15] = if (flipped) 1 - v1 else v1 // v
        vertexData[iVertexF + 16] = colorMultipliers[4]
        vertexData[iVertexF + 17] = colorMultipliers[5]
        vertexData[iVertexF + 18] = colorMultipliers[6]
        vertexData[iVertexF + 19] = colorMultipliers[7] * worldAlpha
        vertexData[iVertexF + 20] = colorOffsets[4]
        vertexData[iVertexF + 21] = colorOffsets[5]
        vertexData[iVertexF + 22] = colorOffsets[6]
        vertexData[iVertexF + 23] = colorOffsets[7]

        vertexData[iVertexF + 24] = vma0 * x2 + vma2 * y2 + vma4 // X
        vertexData[iVertexF + 25] = vma1 * x2 + vma3 * y2 + vma5 // Y
        vertexData[iVertexF + 26] = u2
        vertexData[iVertexF + 27] = if (flipped) 1 - v2 else v2
        vertexData[iVertexF + 28] = colorMultipliers[8]
        vertexData[iVertexF + 29] = colorMultipliers[9]
        vertexData[iVertexF + 30] = colorMultipliers[10]
        vertexData[iVertexF + 31] = colorMultipliers[11] * worldAlpha
        vertexData[iVertexF + 32] = colorOffsets[8]
        vertexData[iVertexF + 33] = colorOffsets[9]
        vertexData[iVertexF + 34] = colorOffsets[10]
        vertexData[iVertexF + 35] = colorOffsets[11]

        vertexData[iVertexF + 36] = vma2 * y3 + vma0 * x3 + vma4 // X
        vertexData[iVertexF + 37] = vma3 * y3 + vma1 * x3 + vma5 // Y
        vertexData[iVertexF + 38] = u3 // u
        vertexData[iVertexF + 39] = if (flipped) 1 - v3 else v3 // v
        vertexData[iVertexF + 40] = colorMultipliers[12]
        vertexData[iVertexF + 41] = colorMultipliers[13]
        vertexData[iVertexF + 42] = colorMultipliers[14]
        vertexData[iVertexF + 43] = colorMultipliers[15] * worldAlpha
        vertexData[iVertexF + 44] = colorOffsets[12]
        vertexData[iVertexF + 45] = colorOffsets[13]
        vertexData[iVertexF + 46] = colorOffsets[14]
        vertexData[iVertexF + 47] = colorOffsets[15]

        // The texture instance, id, blend mode, clip and flip value recorded here are what the
        // next quad is tested against.
        currentTexture = texture
        batchTextureId = textureId
        batchBlendMode = blendMode
        currentClip = clip
        currentFlipped = readyTexture
        batchQuadCount = iVertex + 1
        quadCount++
    }

    /**
     * Created on first use and reused by later calls.
     */
    private fun getNormalShader(): ShaderProgram {
        if (normalShader == null) {
            normalShader = createShader(false)
        }
        return normalShader!!
    }

    private fun getDiscardShader(): ShaderProgram {
        if (discardShader == null) {
            discardShader = createShader(true)
        }
        return discardShader!!
    }

    /**
     * flush rebinds activeShader, so a switch must follow a flush, as drawObject does, or pending
     * quads would draw with the new shader.
     */
    private fun useShader(shader: ShaderProgram) {
        activeShader = shader
        shader.bind()
    }

    /**
     * Clean up resources held by the renderer
     */
    fun dispose() {
        // The flag and the cleared buffers are all that this changes.
        disposed = true
        vertexBuffer.clear()
        indexBuffer.clear()
    }

    /**
     * Flush the current batch of quads to the GPU
     */
    fun flush() {
        // An empty batch does nothing and is not counted.
        if (batchQuadCount == 0) return
        val texture = currentTexture
        if (texture != null) {
            // If the texture is not ready, the pending quads are dropped undrawn and not counted
            // as a flush.
            if (!texture.isReady()) {
                batchQuadCount = 0
                currentTexture = null
                currentClip = null
                return
            }
            texture.bind(0)
        }
        flushCount++

        val gl = GlWrapper
        gl.enable(gl.blend())
        // ONE / ONE_MINUS_SRC_ALPHA is the default. When batchTextureId is 0, a requested update
        // blends alpha separately with SRC_ALPHA, and otherwise currentFlipped swaps the source
        // factor to SRC_ALPHA.
        if (batchTextureId == 0) {
            if (renderer.isUpdateRequested) {
                gl.blendFuncSeparate(gl.one(), gl.oneMinusSrcAlpha(), gl.srcAlpha(), gl.oneMinusSrcAlpha())
            } else {
                gl.blendFunc(if (currentFlipped) gl.srcAlpha() else gl.one(), gl.oneMinusSrcAlpha())
            }
        } else {
            gl.blendFunc(gl.one(), gl.oneMinusSrcAlpha())
        }

        val myClip = currentClip
        if (myClip != null && myClip.area > 0) {
            gl.enable(gl.scissorTest())
            // GL scissor origin is bottom-left, so y is flipped using the viewport height
            val hpx = (-2.0 / renderer.projectionMatrix[5]).roundToInt()
            val x = myClip.x.toInt()
            val y = myClip.y.toInt()
            val w = myClip.width.toInt()
            val h = myClip.height.toInt()
            gl.scissor(x, hpx - y - h, w, h)
        }
        // Throws if useShader has not been called yet.
        val localActiveShader = checkNotNull(activeShader)
        localActiveShader.bind()
        // The projection is uploaded on every flush, so a changed projection takes effect on the
        // next batch.
        localActiveShader.setUniformMatrix4("uMVMatrix", renderer.projectionMatrix, 1)
        gl.enableVertexAttribArray(0)
        gl.enableVertexAttribArray(1)
        gl.enableVertexAttribArray(2)
        gl.enableVertexAttribArray(3)
        val buffer = vertexBuffer
        buffer.setPosition(0)
        // Uploads 12 floats for each of the 4 vertices of each quad in the batch.
        buffer.put(vertexData, 0, batchQuadCount * 12 * 4)
        // The stride 12 * 4 is the byte size of one 12-float vertex; the offsets 0, 2, 4 and 8
        // select position, uv, multiplier and offset.
        gl.vertexAttribPointerBuffer(0, 2, gl.floatType(), false, 12 * 4, buffer, 0)
        gl.vertexAttribPointerBuffer(1, 2, gl.floatType(), false, 12 * 4, buffer, 2)
        gl.vertexAttribPointerBuffer(2, 4, gl.floatType(), false, 12 * 4, buffer, 4)
        gl.vertexAttribPointerBuffer(3, 4, gl.floatType(), false, 12 * 4, buffer, 8)

        // Six indices per quad, so a batch of 3 quads draws 18 indices.
        gl.drawElements(gl.triangles(), batchQuadCount * 6, gl.unsignedShort(), indexBuffer)

        gl.disableVertexAttribArray(0)
        gl.disableVertexAttribArray(1)
        gl.disableVertexAttribArray(2)
        gl.disableVertexAttribArray(3)
        // Arrays are disabled and the texture unbound so custom objects and later batches start
        // without them.
        gl.bindTexture(gl.texture2d(), 0)
        if (myClip != null && myClip.area > 0) {
            gl.disable(gl.scissorTest())
        }

        // The texture and clip are reset here, while batchTextureId, batchBlendMode and
        // currentFlipped carry over.
        batchQuadCount = 0
        currentTexture = null
        currentClip = null
    }

    /**
     * How many times we had to flush in the last render
     */
    fun getLastFlushCount(): Int {
        // Copied at the start of render, so it covers the previous frame, including that frame's
        // final flush.
        return lastFlushCount
    }

    /**
     * How many quads we rendered last time
     */
    fun getLastQuadCount(): Int {
        // Set at the end of render, so it covers the frame just drawn.
        return lastQuadCount
    }

    /**
     * Check if the renderer has been disposed
     */
    fun isDisposed(): Boolean {
        return disposed
    }

    /**
     * Render the stage graph.
     */
    fun render() {
        val stage = renderer.stage
        val childrens = stage.children
        quadCount = 0

        // Clear the screen
        val gl = GlWrapper
        // Alpha is fixed at 1, so the background is always opaque.
        gl.clearColor(stage.backgroundColorArray[0], stage.backgroundColorArray[1], stage.backgroundColorArray[2], 1f)
        gl.clear(gl.colorBufferBit())

        lastFlushCount = flushCount
        flushCount = 0

        // Render children
        useShader(getNormalShader())
        for (i in 0 until childrens.size) {
            val child = childrens[i]
            if (child.isWorldVisible()) {
                drawObject(child)
            }
        }

        // Draws whatever quads remain after the walk.
        flush()

        // Called only after all of the frame's quads have been submitted.
        renderer.onStart()
        lastQuadCount = quadCount
        quadCount = 0
    }

    /**
     * Recursively render objects
     */
    fun drawObject(dob: DisplayObject) {
        // A masked object first writes its mask into the stencil buffer with color writes limited
        // to alpha. The object is then drawn only where the stencil equals 1.
        val mask = dob.mask
        // Pending quads are drawn before the stencil state changes, so this mask does not clip
        // them.
        if (mask != null) {
            flush()
            val gl = GlWrapper

            // Draw the mask into the stencil buffer only
            gl.clear(gl.stencilBufferBit())
            // Only alpha is written, so the mask leaves the visible color untouched.
            gl.colorMask(false, false, false, true)
            // With ALWAYS and a read mask of 0, every fragment that passes writes reference 1 into
            // the stencil.
            gl.stencilOp(gl.keep(), gl.keep(), gl.replace());
            gl.stencilFunc(gl.always(), 1, 0);
            gl.enable(gl.stencilTest());

            useShader(getDiscardShader())

            drawObject(mask)
            // Flushed while stencil writes are still on, so the mask's own quads reach the
            // stencil.
            flush()

            useShader(getNormalShader())

            gl.colorMask(true, true, true, true)
            // EQUAL with all mask bits set draws the object only where the mask wrote 1.
            gl.stencilFunc(gl.equal(), 1, -1)
            // A GL error is only logged, and drawing continues.
            val err = gl.getError()
            if (err != gl.noError()) {
                Logger.severe("Error: ${gl.errorToString(err)}")
            }
        }
        // Draws the node's own content; a plain container matches none of these branches.
        when (dob) {
            is Quad -> {
                drawQuad(dob)
            }
            is Bitmap2 -> {
                // A placeholder image without a texture shows only the shapes it holds.
                if (dob.hasTexture()) drawTexturedQuad(dob)
            }
            is GlDisplayObject -> {
                drawCustomObject(dob)
            }
        }
        // A DisplayVisitor is handled only as a visitor, and drawChildren is not called for it.
        when (dob) {
            is DisplayVisitor -> {
                drawRendererNode(dob)
            }
            is DisplayObjectContainer -> {
                drawChildren(dob)
            }
        }
        if (mask != null) {
            // Flushed before the stencil test is disabled, so the object's batched quads are still
            // clipped.
            flush()
            val gl = GlWrapper
            gl.disable(gl.stencilTest())
        }
        if (mask != null) {
            currentMask = null
            flush()
        }
    }

    companion object {
        /**
         * 2048 quads use 8192 vertices, so the highest index, 8191, fits in a Short.
         */
        const val MAX_QUADS = 2048
    }
}
