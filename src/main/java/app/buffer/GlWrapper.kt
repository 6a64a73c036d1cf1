/*
 * Routes OpenGL ES calls through one object. Most methods pass their arguments straight to GLES20
 * or GLES30, and the zero-argument functions return GL enum values, so callers can build every GL
 * call through GlWrapper alone. Pixel, vertex and index data arrive as BufferWrapper and are
 * unwrapped with getBuffer, and a nullable wrapper is passed on as a null pointer. Errors are read
 * through checkError, which logs via Logger instead of throwing, and string queries turn null into
 * an empty string. Every call acts on the EGL context current on the calling thread, so it must
 * run on that thread.
 */
package app.buffer

import android.annotation.SuppressLint
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLU
import android.os.Build
import app.core.Logger

object GlWrapper {

    /**
     * Returns a wrapper even when no context is current, in which case it holds EGL_NO_CONTEXT,
     * which isNoContext detects. EGL14 needs API 17, and the lint check for that is suppressed
     * here rather than guarded at runtime.
     */
    @SuppressLint("NewApi")
    fun getCurrentContext(): EglContextWrapper {
        val context = EGL14.eglGetCurrentContext()
        return EglContextWrapper(context)
    }

    /**
     * glGetError returns and clears one error flag per call, so when several are pending only one
     * is logged and the rest wait for the next check. Nothing is thrown; message only prefixes the
     * log line.
     */
    @JvmStatic
    fun checkError(message: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Logger.severe(message + ", glError " + errorToString(error))
        }
    }

    /**
     * Builds the decimal code and appends the GLU description in double quotes when GLU returns a
     * non-empty one, so a code described as invalid value becomes its digits, a space and "invalid
     * value" in quotes; with a null or empty description only the digits remain.
     */
    fun errorToString(err: Int): String {
        val code = err.toString()
        val description = GLU.gluErrorString(err)
        return if (description != null && description != "") code + " \"" + description + "\"" else code
    }

    fun always(): Int = GLES20.GL_ALWAYS
    fun equal(): Int = GLES20.GL_EQUAL
    fun replace(): Int = GLES20.GL_REPLACE
    fun noError(): Int = GLES20.GL_NO_ERROR
    fun scissorTest(): Int = GLES20.GL_SCISSOR_TEST
    fun srcAlpha(): Int = GLES20.GL_SRC_ALPHA
    fun arrayBuffer(): Int = GLES20.GL_ARRAY_BUFFER
    fun staticDraw(): Int = GLES20.GL_STATIC_DRAW
    fun blend(): Int = GLES20.GL_BLEND
    fun depthTest(): Int = GLES20.GL_DEPTH_TEST
    fun cullFace(): Int = GLES20.GL_CULL_FACE
    fun stencilBufferBit(): Int = GLES20.GL_STENCIL_BUFFER_BIT
    fun clampToEdge(): Int = GLES20.GL_CLAMP_TO_EDGE
    fun stencilTest(): Int = GLES20.GL_STENCIL_TEST
    fun colorAttachment0(): Int = GLES20.GL_COLOR_ATTACHMENT0
    fun texture0(): Int = GLES20.GL_TEXTURE0
    fun colorBufferBit(): Int = GLES20.GL_COLOR_BUFFER_BIT
    fun texture2d(): Int = GLES20.GL_TEXTURE_2D
    fun fragmentShader(): Int = GLES20.GL_FRAGMENT_SHADER
    fun textureMinFilter(): Int = GLES20.GL_TEXTURE_MIN_FILTER
    fun linear(): Int = GLES20.GL_LINEAR
    fun textureMagFilter(): Int = GLES20.GL_TEXTURE_MAG_FILTER
    fun floatType(): Int = GLES20.GL_FLOAT
    fun textureWrapS(): Int = GLES20.GL_TEXTURE_WRAP_S
    fun vertexShader(): Int = GLES20.GL_VERTEX_SHADER
    fun textureWrapT(): Int = GLES20.GL_TEXTURE_WRAP_T
    fun framebuffer(): Int = GLES20.GL_FRAMEBUFFER
    fun triangles(): Int = GLES20.GL_TRIANGLES
    fun framebufferComplete(): Int = GLES20.GL_FRAMEBUFFER_COMPLETE
    fun triangleStrip(): Int = GLES20.GL_TRIANGLE_STRIP
    fun framebufferBinding(): Int = GLES20.GL_FRAMEBUFFER_BINDING
    fun framebufferIncomplete(): Int = GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT
    /**
     * Used with pixelStorei; GL assumes 4-byte-aligned rows by default, so uploads whose row size
     * is not a multiple of 4 need this set to 1 first.
     */
    fun unpackAlignment(): Int = GLES20.GL_UNPACK_ALIGNMENT
    fun unsignedByte(): Int = GLES20.GL_UNSIGNED_BYTE
    fun framebufferMissing(): Int = GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT
    fun unsignedShort(): Int = GLES20.GL_UNSIGNED_SHORT
    fun vendor(): Int = GLES20.GL_VENDOR
    fun version(): Int = GLES20.GL_VERSION
    fun viewportParam(): Int = GLES20.GL_VIEWPORT
    fun less(): Int = GLES20.GL_LESS
    fun one(): Int = GLES20.GL_ONE
    fun oneMinusSrcAlpha(): Int = GLES20.GL_ONE_MINUS_SRC_ALPHA
    fun zero(): Int = GLES20.GL_ZERO
    fun nearestMipmapNearest(): Int = GLES20.GL_NEAREST_MIPMAP_NEAREST
    fun linkStatus(): Int = GLES20.GL_LINK_STATUS
    fun linearMipmapNearest(): Int = GLES20.GL_LINEAR_MIPMAP_NEAREST
    fun linearMipmapLinear(): Int = GLES20.GL_LINEAR_MIPMAP_LINEAR
    fun nearest(): Int = GLES20.GL_NEAREST
    fun shadingLanguageVersion(): Int = GLES20.GL_SHADING_LANGUAGE_VERSION
    fun maxTextureSize(): Int = GLES20.GL_MAX_TEXTURE_SIZE

    // EXT_texture_filter_anisotropic values
    fun textureMaxAnisotropy(): Int = 34046
    fun maxTextureMaxAnisotropy(): Int = 34047

    fun compileStatus(): Int = GLES20.GL_COMPILE_STATUS
    fun fastest(): Int = GLES20.GL_FASTEST
    fun framebufferIncompleteDimensions(): Int = GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS
    fun framebufferUnsupported(): Int = GLES20.GL_FRAMEBUFFER_UNSUPPORTED
    fun generateMipmapHint(): Int = GLES20.GL_GENERATE_MIPMAP_HINT
    fun incr(): Int = GLES20.GL_INCR
    fun keep(): Int = GLES20.GL_KEEP
    fun renderer(): Int = GLES20.GL_RENDERER
    /**
     * Compare getShaderiv/getProgramiv results for compileStatus() and linkStatus() against this
     * value.
     */
    fun glTrue(): Int = GLES20.GL_TRUE

    // OpenGL ES 3.0 texture formats
    @SuppressLint("InlinedApi")
    fun rg8(): Int = GLES30.GL_RG8

    /**
     * GLES30 constants are inlined at compile time, so returning them works on any API level;
     * passing them to GL still needs an OpenGL ES 3.0 context.
     */
    @SuppressLint("InlinedApi")
    fun rg16f(): Int = GLES30.GL_RG16F

    @SuppressLint("InlinedApi")
    fun r16f(): Int = GLES30.GL_R16F

    @SuppressLint("InlinedApi")
    fun r32f(): Int = GLES30.GL_R32F

    @SuppressLint("InlinedApi")
    fun rgb16f(): Int = GLES30.GL_RGB16F

    @SuppressLint("InlinedApi")
    fun rgb32f(): Int = GLES30.GL_RGB32F

    @SuppressLint("InlinedApi")
    fun rgba32f(): Int = GLES30.GL_RGBA32F

    @SuppressLint("InlinedApi")
    fun rg(): Int = GLES30.GL_RG

    @SuppressLint("InlinedApi")
    fun rg32f(): Int = GLES30.GL_RG32F

    @SuppressLint("InlinedApi")
    fun rgba16f(): Int = GLES30.GL_RGBA16F

    @SuppressLint("InlinedApi")
    fun r8(): Int = GLES30.GL_R8

    @SuppressLint("InlinedApi")
    fun red(): Int = GLES30.GL_RED

    fun rgb(): Int = GLES20.GL_RGB
    fun rgb565(): Int = GLES20.GL_RGB565
    fun rgba(): Int = GLES20.GL_RGBA

    fun repeat(): Int = GLES20.GL_REPEAT
    fun extensions(): Int = GLES20.GL_EXTENSIONS

    fun attachShader(program: Int, shader: Int) {
        GLES20.glAttachShader(program, shader)
    }

    /**
     * Takes effect only at the next linkProgram, so it must be called before linking.
     */
    fun bindAttribLocation(program: Int, index: Int, name: String) {
        GLES20.glBindAttribLocation(program, index, name)
    }

    fun shaderSource(shader: Int, code: String) {
        GLES20.glShaderSource(shader, code)
    }

    fun bindBuffer(target: Int, buffer: Int) {
        GLES20.glBindBuffer(target, buffer)
    }

    fun stencilFunc(func: Int, ref: Int, mask: Int) {
        GLES20.glStencilFunc(func, ref, mask)
    }

    /**
     * Framebuffer 0 selects the window surface's default framebuffer.
     */
    fun bindFramebuffer(target: Int, framebuffer: Int) {
        GLES20.glBindFramebuffer(target, framebuffer)
    }

    fun stencilOp(sfail: Int, dpfail: Int, dppass: Int) {
        GLES20.glStencilOp(sfail, dpfail, dppass)
    }

    fun bindTexture(target: Int, texture: Int) {
        GLES20.glBindTexture(target, texture)
    }

    /**
     * border is not forwarded: 0 is always passed, the only value OpenGL ES accepts. A null pixels
     * wrapper allocates texture storage without uploading data, and a non-null one is read from
     * its buffer's current position.
     */
    fun texImage2D(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, border: Int,
                   format: Int, type: Int, pixels: BufferWrapper?) {
        GLES20.glTexImage2D(target, level, internalFormat, width, height, 0, format, type, pixels?.getBuffer())
    }

    /**
     * Below API 18 (JELLY_BEAN_MR2) GLES30 is absent, so this and the other version-guarded calls
     * below do nothing and report nothing.
     */
    fun bindVertexArray(vao: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GLES30.glBindVertexArray(vao)
        }
    }

    fun texParameterf(target: Int, pname: Int, param: Float) {
        GLES20.glTexParameterf(target, pname, param)
    }

    fun blendFunc(sfactor: Int, dfactor: Int) {
        GLES20.glBlendFunc(sfactor, dfactor)
    }

    fun texParameteri(target: Int, pname: Int, param: Int) {
        GLES20.glTexParameteri(target, pname, param)
    }

    fun blendFuncSeparate(srcRGB: Int, dstRGB: Int, srcAlpha: Int, dstAlpha: Int) {
        GLES20.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha)
    }

    /**
     * Unlike drawElements, the buffer is not rewound, so GL reads from whatever position the
     * wrapper's buffer is at.
     */
    fun texSubImage2D(target: Int, level: Int, xoffset: Int, yoffset: Int, width: Int, height: Int,
                      format: Int, type: Int, pixels: BufferWrapper?) {
        GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels?.getBuffer())
    }

    /**
     * size is a byte count narrowed with toInt(), so a value above Int.MAX_VALUE wraps instead of
     * being rejected; data is read from its buffer's current position.
     */
    fun bufferData(target: Int, size: Long, data: BufferWrapper, usage: Int) {
        GLES20.glBufferData(target, size.toInt(), data.getBuffer(), usage)
    }

    fun uniform1f(location: Int, v0: Float) {
        GLES20.glUniform1f(location, v0)
    }

    /**
     * Returns framebufferComplete() when the bound framebuffer is usable; any other value, such as
     * framebufferIncomplete() or framebufferMissing(), means draws into it will fail.
     */
    fun checkFramebufferStatus(target: Int): Int {
        return GLES20.glCheckFramebufferStatus(target)
    }

    fun uniform1i(location: Int, v0: Int) {
        GLES20.glUniform1i(location, v0)
    }

    fun clear(mask: Int) {
        GLES20.glClear(mask)
    }

    /**
     * count vec2 values are read starting at value[offset], so value needs at least offset +
     * 2*count floats; for example, count 3 at offset 2 needs 8.
     */
    fun uniform2fv(location: Int, count: Int, value: FloatArray?, offset: Int) {
        GLES20.glUniform2fv(location, count, value, offset)
    }

    fun clearColor(red: Float, green: Float, blue: Float, alpha: Float) {
        GLES20.glClearColor(red, green, blue, alpha)
    }

    /**
     * Needs offset + 3*count floats in value.
     */
    fun uniform3fv(location: Int, count: Int, value: FloatArray?, offset: Int) {
        GLES20.glUniform3fv(location, count, value, offset)
    }

    fun colorMask(red: Boolean, green: Boolean, blue: Boolean, alpha: Boolean) {
        GLES20.glColorMask(red, green, blue, alpha)
    }

    /**
     * Needs offset + 4*count floats in value.
     */
    fun uniform4fv(location: Int, count: Int, value: FloatArray?, offset: Int) {
        GLES20.glUniform4fv(location, count, value, offset)
    }

    fun compileShader(shader: Int) {
        GLES20.glCompileShader(shader)
    }

    /**
     * Each 2x2 matrix takes 4 floats, so value needs offset + 4*count; transpose must be false on
     * OpenGL ES 2.0.
     */
    fun uniformMatrix2fv(location: Int, count: Int, transpose: Boolean, value: FloatArray?, offset: Int) {
        GLES20.glUniformMatrix2fv(location, count, transpose, value, offset)
    }

    fun createProgram(): Int {
        return GLES20.glCreateProgram()
    }

    /**
     * Each matrix takes 16 floats, so count 2 at offset 0 reads value[0] through value[31].
     */
    fun uniformMatrix4fv(location: Int, count: Int, transpose: Boolean, value: FloatArray?, offset: Int) {
        GLES20.glUniformMatrix4fv(location, count, transpose, value, offset)
    }

    fun createShader(shaderType: Int): Int {
        return GLES20.glCreateShader(shaderType)
    }

    fun useProgram(program: Int) {
        GLES20.glUseProgram(program)
    }

    /**
     * Reads the first n names from index 0, so the array must hold at least n entries.
     */
    fun deleteBuffers(n: Int, buffers: IntArray) {
        GLES30.glDeleteBuffers(n, buffers, 0)
    }

    /**
     * Moves the buffer's position to offset, counted in the buffer's elements rather than bytes,
     * because GL starts reading the client-side array at that position; the moved position stays
     * in effect for later users of the same buffer.
     */
    fun vertexAttribPointerBuffer(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, buffer: BufferWrapper?, offset: Int) {
        buffer?.getBuffer()?.position(offset)
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, buffer?.getBuffer())
    }

    fun deleteFramebuffers(n: Int, framebuffers: IntArray) {
        GLES20.glDeleteFramebuffers(n, framebuffers, 0)
    }

    /**
     * offset is a byte offset into the buffer object bound to arrayBuffer(), so bindBuffer must
     * come first; for example, stride 20 with offset 12 reads each vertex's attribute from its
     * bytes 12 onward.
     */
    fun vertexAttribPointerOffset(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, buffer: BufferWrapper?, offset: Int) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset)
    }

    fun deleteProgram(program: Int) {
        GLES20.glDeleteProgram(program)
    }

    fun viewport(x: Int, y: Int, width: Int, height: Int) {
        GLES20.glViewport(x, y, width, height)
    }

    fun deleteShader(shader: Int) {
        GLES20.glDeleteShader(shader)
    }

    // 0: alpha blending, 2: additive blending, 3: blending off
    fun setBlendMode(blend: Int) {
        // Mode 0 gives src*srcAlpha + dst*(1-srcAlpha), so a source alpha of 0.25 keeps 75% of the
        // destination; mode 2 adds source and destination. Any other value, including 1, leaves
        // the current blend state unchanged.
        when (blend) {
            0 -> {
                GLES20.glEnable(GLES20.GL_BLEND)
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
            2 -> {
                GLES20.glEnable(GLES20.GL_BLEND)
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
            }
            3 -> {
                GLES20.glDisable(GLES20.GL_BLEND)
            }
        }
    }

    fun deleteTextures(n: Int, textures: IntArray) {
        GLES20.glDeleteTextures(n, textures, 0)
    }

    fun deleteVertexArrays(n: Int, arrays: IntArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GLES30.glDeleteVertexArrays(n, arrays, 0)
        }
    }

    fun disable(cap: Int) {
        GLES20.glDisable(cap)
    }

    fun disableVertexAttribArray(index: Int) {
        GLES20.glDisableVertexAttribArray(index)
    }

    fun drawArrays(mode: Int, first: Int, count: Int) {
        GLES20.glDrawArrays(mode, first, count)
    }

    /**
     * Below API 18 nothing is drawn and no error is raised.
     */
    fun drawArraysInstanced(mode: Int, first: Int, count: Int, instanceCount: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GLES30.glDrawArraysInstanced(mode, first, count, instanceCount)
        }
    }

    /**
     * Rewinds the index buffer to position 0 so that earlier reads or writes cannot shift where GL
     * starts reading. count is in indices, not bytes, and type must match the buffer, e.g.
     * unsignedShort() for a ShortBufferHolder.
     */
    fun drawElements(mode: Int, count: Int, type: Int, indices: BufferWrapper?) {
        indices?.getBuffer()?.position(0)
        GLES20.glDrawElements(mode, count, type, indices?.getBuffer())
    }

    fun enable(cap: Int) {
        GLES20.glEnable(cap)
    }

    fun enableVertexAttribArray(index: Int) {
        GLES20.glEnableVertexAttribArray(index)
    }

    fun framebufferTexture2D(target: Int, attachment: Int, textarget: Int, texture: Int, level: Int) {
        GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level)
    }

    /**
     * Writes n new names into buffers from index 0; genFramebuffers and genTextures follow the
     * same rule.
     */
    fun genBuffers(n: Int, buffers: IntArray) {
        GLES20.glGenBuffers(n, buffers, 0)
    }

    fun genFramebuffers(n: Int, framebuffers: IntArray) {
        GLES20.glGenFramebuffers(n, framebuffers, 0)
    }

    fun genTextures(n: Int, textures: IntArray) {
        GLES20.glGenTextures(n, textures, 0)
    }

    /**
     * Below API 18 arrays is left as it was, so a freshly created array still holds 0.
     */
    fun genVertexArrays(n: Int, arrays: IntArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GLES30.glGenVertexArrays(n, arrays, 0)
        }
    }

    fun generateMipmap(target: Int) {
        GLES20.glGenerateMipmap(target)
    }

    fun getError(): Int {
        return GLES20.glGetError()
    }

    fun getFloatv(pname: Int, params: FloatArray) {
        GLES20.glGetFloatv(pname, params, 0)
    }

    /**
     * Writes from index 0, so params must be as long as pname's result, e.g. 4 ints for
     * viewportParam() (x, y, width, height).
     */
    fun getIntegerv(pname: Int, params: IntArray) {
        GLES20.glGetIntegerv(pname, params, 0)
    }

    /**
     * A null log becomes an empty string, so callers need no null check; getShaderInfoLog and
     * getString do the same.
     */
    fun getProgramInfoLog(program: Int): String {
        return GLES20.glGetProgramInfoLog(program) ?: ""
    }

    fun getProgramiv(program: Int, pname: Int, params: IntArray, outOffset: Int) {
        GLES20.glGetProgramiv(program, pname, params, outOffset)
    }

    fun getShaderInfoLog(shader: Int): String {
        return GLES20.glGetShaderInfoLog(shader) ?: ""
    }

    fun getShaderiv(shader: Int, pname: Int, params: IntArray, outOffset: Int) {
        GLES20.glGetShaderiv(shader, pname, params, outOffset)
    }

    fun getString(name: Int): String {
        return GLES20.glGetString(name) ?: ""
    }

    /**
     * Returns -1 for a name that is not an active uniform, and GL ignores uniform calls given -1.
     */
    fun getUniformLocation(program: Int, name: String): Int {
        return GLES20.glGetUniformLocation(program, name)
    }

    fun hint(target: Int, hint: Int) {
        GLES20.glHint(target, hint)
    }

    fun isBuffer(buffer: Int): Boolean {
        return GLES20.glIsBuffer(buffer)
    }

    fun isEnabled(cap: Int): Boolean {
        return GLES20.glIsEnabled(cap)
    }

    fun isFramebuffer(framebuffer: Int): Boolean {
        return GLES20.glIsFramebuffer(framebuffer)
    }

    fun isTexture(texture: Int): Boolean {
        return GLES20.glIsTexture(texture)
    }

    fun isVertexArray(vao: Int): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) GLES30.glIsVertexArray(vao) else false
    }

    fun linkProgram(program: Int) {
        GLES20.glLinkProgram(program)
    }

    /**
     * Expects texture0() plus the unit index, e.g. texture0() + 2 for unit 2, while the sampler
     * uniform gets the bare index via uniform1i.
     */
    fun activeTexture(texture: Int) {
        GLES20.glActiveTexture(texture)
    }

    fun pixelStorei(pname: Int, param: Int) {
        GLES20.glPixelStorei(pname, param)
    }

    fun scissor(x: Int, y: Int, width: Int, height: Int) {
        GLES20.glScissor(x, y, width, height)
    }
}
