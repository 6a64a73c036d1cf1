/*
 * Holds an EGL context and tests whether this thread has any.
 */
package app.buffer

import android.opengl.EGL14
import android.opengl.EGLContext

class EglContextWrapper(private val context: EGLContext) {

    fun isNoContext(): Boolean {
        return EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT
    }
}
