package gl

import app.buffer.GlWrapper

/**
 * The GL state that drawing into a texture sets and puts back: the clear colour and the viewport,
 * which keeps the one last set (x, y, width, height) so it can be applied again.
 */
object GlState {
    val viewport = IntArray(4)

    fun setClearColor(red: Float, green: Float, blue: Float, alpha: Float) {
        GlWrapper.clearColor(red, green, blue, alpha)
    }

    fun setViewport(value: IntArray) {
        if (value !== viewport) value.copyInto(viewport)
        GlWrapper.viewport(viewport[0], viewport[1], viewport[2], viewport[3])
    }
}
