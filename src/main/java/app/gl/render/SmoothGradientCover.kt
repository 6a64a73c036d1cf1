/*
 * Draws a rectangle of the current size as two triangles with a gradient shader picked by
 * direction, blending it over what is already drawn. doInit must run before doRender: it rejects
 * any direction but 3 or 4, loads the shader with that direction as a define and fills the index
 * buffer. setSize rewrites the four corner vertices whenever the size changes. Each doRender binds
 * the shader and passes it the transform, a colour from the colour transform plus alpha, and
 * position data measured against the stage height.
 */
package app.gl.render

import android.opengl.GLES20
import rs.lib.mp.pixi.GlDisplayObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

class SmoothGradientCover : GlDisplayObject() {
    // Gradient direction, only 3 and 4 are accepted by doInit()
    var direction: Int = 4
    private var width = 200
    private var height = 200
    private val vertices = FloatArray(4 * 2)
    /**
     * Direct buffer in native byte order, 4 bytes per float, so GL can read the vertex data from
     * it.
     */
    private val vertexBuffer: FloatBuffer by lazy {
        ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }
    private val indices = ShortArray(6)
    private val indexBuffer: ShortBuffer by lazy {
        ByteBuffer.allocateDirect(indices.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
    }


    private fun createProgramAndUpload() {
        shader = renderer.shaders.loadShader(renderer, "shaders/smooth_gradient_cover.glsl", setOf("DIRECTION $direction"))
    }

    /**
     * Corners go (0,0), (w,0), (w,h), (0,h), in the order the index buffer expects.
     */
    private fun uploadVertices() {
        vertices[0] = 0f
        vertices[1] = 0f
        vertices[2] = width.toFloat()
        vertices[3] = 0f
        vertices[4] = width.toFloat()
        vertices[5] = height.toFloat()
        vertices[6] = 0f
        vertices[7] = height.toFloat()
        vertexBuffer.put(vertices)
        vertexBuffer.position(0)
    }

    override fun doInit() {
        when (direction) {
            3, 4 -> Unit
            else -> error("Unexpected direction = ${direction}")
        }
        createProgramAndUpload()

        // Indices 0,1,2 and 0,2,3 split the quad into two triangles along the diagonal from corner
        // 0 to corner 2.
        indices[0] = 0.toShort()
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        indexBuffer.position(0)
        indexBuffer.put(indices)
    }

    override fun doRender(transform: FloatArray) {
        val shader = shader ?: error("Required value was null.")
        shader.bind()

        shader.setUniformMatrix4("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnableVertexAttribArray(0)

        // Attribute 0 reads 2 floats per vertex with an 8-byte stride, matching the x,y pairs in
        // vertices.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer.position(0))

        val ct = requestColorTransform()
        // Takes elements 4, 5 and 6 of the colour transform as RGB, with the object's alpha as the
        // fourth component.
        val colorTransformVector = floatArrayOf(ct[4], ct[5], ct[6], alpha)
        shader.setUniformVector4("uColor", colorTransformVector, 1)

        val stage = stage ?: error("Required value was null.")
        val worldTransform = worldTransform
        // The y value is the stage height minus element 5 of worldTransform, so with stage height
        // 800 and element 5 at 100 the shader gets 700.
        val data = floatArrayOf(worldTransform[2], stage.height - worldTransform[5], height.toFloat(), 0f)
        shader.setUniformVector4("uData", data, 1)

        indexBuffer.position(0)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer)
        GLES20.glDisableVertexAttribArray(0)
    }

    fun setSize(newWidth: Int, newHeight: Int) {
        // Skips rewriting the buffer when the size is unchanged.
        if (width == newWidth && height == newHeight) return
        width = newWidth
        height = newHeight
        uploadVertices()
    }
}
