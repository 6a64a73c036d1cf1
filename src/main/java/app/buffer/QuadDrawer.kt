/*
 * Draws one quad as a four-vertex triangle strip from client-side float data instead of a buffer
 * object. It refills one reusable 16-float array on each call. ParticleSystem.update() uses it to
 * cover its framebuffer when stepping the particle state.
 */
package app.buffer

import rs.lib.mp.pixi.Rectangle

open class QuadDrawer {
    private val vertexCount = 4 /* Quad */
    private var vertexBuffer = FloatArrayBuffer(4 * vertexCount)

    fun drawRect(x: Float, y: Float, w: Float, h: Float) {
        // Uses the full 0 to 1 texture range.
        drawQuad(Rectangle(x, y, w, h), Rectangle(0f, 0f, 1f, 1f))
    }

    fun drawQuad(transform: Rectangle, texTransform: Rectangle) {
        // The corners go left-top, right-top, left-bottom, right-bottom, giving two triangles in a
        // strip. Each vertex is x, y, u, v.
        val vertexData = floatArrayOf(
                transform.left, transform.top, texTransform.left, texTransform.top,
                transform.right, transform.top, texTransform.right, texTransform.top,
                transform.left, transform.bottom, texTransform.left, texTransform.bottom,
                transform.right, transform.bottom, texTransform.right, texTransform.bottom
        )

        vertexBuffer.setPosition(0)
        vertexBuffer.put(vertexData)
        // Attributes 0 and 1 carry position and texture coordinates. They match the attrib0 and
        // attrib1 names that ShaderProgram binds to those locations, and they are disabled again
        // after the draw.
        GlWrapper.enableVertexAttribArray(0)
        GlWrapper.enableVertexAttribArray(1)

        GlWrapper.vertexAttribPointerBuffer(0, 2, GlWrapper.floatType(), false, 16, vertexBuffer, 0)
        GlWrapper.vertexAttribPointerBuffer(1, 2, GlWrapper.floatType(), false, 16, vertexBuffer, 2)

        GlWrapper.drawArrays(GlWrapper.triangleStrip(), 0, vertexCount)

        GlWrapper.disableVertexAttribArray(1)
        GlWrapper.disableVertexAttribArray(0)
    }
}
