/*
 * Builds a GL program from one asset file that holds vertex source, a literal [FS] marker, then
 * fragment source. Each #include <path> is expanded relative to the file's directory. Assigning
 * macros prepends #define lines plus version and compatibility lines, then recompiles and relinks
 * at once, so it needs a current GL context. After a successful link, attribute locations 0 to 7
 * are named attrib0 to attrib7, and samplers tex0 to tex7 are tied to texture units 0 to 7.
 * Failures are logged and sent to the crash reporter, leaving isLinked false.
 */
package app.buffer

import rs.lib.mp.file.FileTextReader
import rs.lib.mp.pixi.RenderStage
import app.core.BuildConfig
import app.core.CrashReporter
import app.prompt.Log2

/**
 *
 * @param filePath path of shader program source file
 */
class ShaderProgram(
    val renderer: RenderStage,
    val filePath: String,
    macros: Set<String>
) {
    /**
     * This is 0 when no program exists: before compiling, after dispose() or after a failed link.
     */
    private var programId = 0

    private var linked = false
    /**
     * Holds the log of the last failed shader compile.
     */
    private var infoLog: String? = null

    /**
     * Number of generic attribute slots bound as attrib0..attribN
     */
    private val attributeCount = 8
    private val textureCount = 8
    /**
     * Template for shader source
     * [VS] [FS]
     */
    private var vertexShaderSourceTemplate = ""
    private var fragmentShaderSourceTemplate = ""
    /**
     * Rebuilds both sources from the templates on every assignment and recompiles, replacing any
     * earlier program.
     */
    var macros: Set<String> = macros
        set(value) {
            field = value
            val shaderSourceCache = arrayOf(
                    vertexShaderSourceTemplate,
                    fragmentShaderSourceTemplate
            )

            // add macros
            val macroMapping = value.fold("", { s1: String, s2: String ->
                s1 + "#define " + s2 + "\n"
            })
            shaderSourceCache[0] = macroMapping + shaderSourceCache[0]
            shaderSourceCache[1] = macroMapping + shaderSourceCache[1]

            // Lines are prepended in reverse, so #version ends up first, as GLSL requires,
            // followed by the compatibility defines and then the macros. On GL 3 with macros
            // {INIT}, the vertex source starts with #version 300 es, then the attribute and
            // varying defines, then #define INIT.
            if (renderer.glVersion == 3) {
                shaderSourceCache[0] = "#define attribute in\n#define varying out\n" + shaderSourceCache[0]
                shaderSourceCache[1] = "#define varying in\n#define gl_FragColor fragData_0\n" + shaderSourceCache[1]
                shaderSourceCache[0] = "#version 300 es\n" + shaderSourceCache[0]
                shaderSourceCache[1] = "#version 300 es\n" + shaderSourceCache[1]
            } else {
                // Lets fragment code that calls texture() or textureLod() compile as texture2D
                // calls.
                shaderSourceCache[1] = "#define texture texture2D\n#define textureLod texture2D\n" + shaderSourceCache[1]
                shaderSourceCache[0] = "#version 100\n" + shaderSourceCache[0]
                shaderSourceCache[1] = "#version 100\n" + shaderSourceCache[1]
            }
            recompile(shaderSourceCache[0], shaderSourceCache[1])
        }
    val isLinked: Boolean
        get() = linked
    /**
     * Space-separated with a trailing space, for example "A B ". It is used in crash report keys.
     */
    val macroString: String
        get() {
            return macros.fold("", { acc, s ->
                "$acc$s "
            })
        }

    /**
     * Create shader from source file
     */
    init {
        val file = FileTextReader.readText("assets://" + filePath)
        if (file != null) {
            // With a limit of 2, only the first [FS] splits the file, and the regex matches the
            // bracketed text literally.
            val sourceArray = file.split("""\[FS]""".toRegex(), 2)
            if (sourceArray.size == 2) {
                val importRoot = filePath.substringBeforeLast('/')
                vertexShaderSourceTemplate = resolveIncludes(sourceArray[0], importRoot)
                fragmentShaderSourceTemplate = resolveIncludes(sourceArray[1], importRoot)
                // Assigning through the setter is what triggers compilation, because the property
                // initializer does not run it. If the file has no [FS], nothing compiles, and the
                // program stays unlinked with id 0.
                this.macros = macros
            }
        } else {
            Log2.severe("Can't find shader file: $filePath")
            CrashReporter.setStringKey("fileName", filePath)
            CrashReporter.recordException(IllegalStateException("Can't find shader file"))
        }
    }

    /**
     * Strips trailing slashes from path and leading slashes from relative, then joins them with
     * one slash. Example: "shaders/fx" with "../common/n.glsl" gives "shaders/common/n.glsl".
     */
    private fun resolvePath(path: String, relative: String): String {
        var su = ""
        var i = path.length - 1
        while (i >= 0) {
            if (path[i] != '/') {
                su = path.substring(0, i + 1)
                break
            }
            --i
        }
        var sl = ""
        i = 0
        while (i < relative.length) {
            if (relative[i] != '/') {
                sl = relative.substring(i)
                break
            }
            ++i
        }
        // Each leading "../" removes one trailing segment from the base.
        while (true) {
            val su_fwd = sl.substring(0, 3)
            if (su_fwd != "../") {
                break
            }
            sl = sl.substring(3)
            i = su.lastIndexOf('/')
            su = if (i == -1) "" else su.substring(0, i)
        }
        return su + "/" + sl
    }

    /**
     * On each pass, replaces the first #include <path> with that file's text, so nested includes
     * expand in later passes. All paths resolve against the top file's directory.
     */
    private fun resolveIncludes(source: String, importRoot: String): String {
        var out = source
        var directive = 0
        var rawPath = ""
        while (directive != -1) {
            directive = out.indexOf("#include")
            if (directive == -1) {
                return out
            }
            val directive_start = out.indexOf('<', directive) + 1
            val directive_end = out.indexOf('>', directive_start)
            rawPath = resolvePath(importRoot, out.substring(directive_start, directive_end))
            // A missing file stops the loop, and its directive stays in the returned source, which
            // then goes to the compiler.
            val included = FileTextReader.readText("assets://$rawPath") ?: break
            out = out.replaceRange(directive, directive_end + 1, included)
        }
        Log2.severe("Preprocessor: Can't find shader file: $rawPath")
        CrashReporter.setStringKey("fileName", rawPath)
        CrashReporter.recordException(IllegalStateException("Preprocessor: Can't find shader file"))
        return out
    }

    private fun getUniformLocation(name: String): Int {
        // GL returns -1 for uniforms that don't exist or are not active. The setters still pass
        // that value on, and GL ignores uniform calls at location -1.
        val uniformLocation = GlWrapper.getUniformLocation(programId, name)
        if (BuildConfig.DEBUG && uniformLocation < 0) {
            Log2.severe(("getUniformLocation(): Uniform \"" + name + "\" "
                    + "isn't valid for \"" + filePath + "\""))
        }
        return uniformLocation
    }

    /**
     * Compiles a shader of the given type and attaches it to the program.
     *
     * @return false if compilation failed
     */
    private fun compileShader(type: Int, source: String): Boolean {
        var success = true
        val status = IntArray(1)

        // Loads and compiles given shader, log any errors
        val shaderId = GlWrapper.createShader(type)
        GlWrapper.shaderSource(shaderId, source)
        GlWrapper.compileShader(shaderId)
        GlWrapper.getShaderiv(shaderId, GlWrapper.compileStatus(), status, 0)
        // On failure the log is kept in infoLog and reported, but the shader is still attached, so
        // recompile() goes on to link.
        if (status[0] != GlWrapper.glTrue()) {
            val log = GlWrapper.getShaderInfoLog(shaderId)
            infoLog = log
            val typeStr = if (type == GlWrapper.vertexShader()) "Vertex" else "Fragment"
            Log2.severe("$typeStr shader \"$filePath\" compilation failed:")
            Log2.severe(log)
            CrashReporter.setBoolKey("isGlContextBound", renderer.isContextValid)
            CrashReporter.setStringKey("fileName", filePath)
            CrashReporter.setStringKey("macros", macroString)
            CrashReporter.setStringKey("errorLog", log)
            CrashReporter.recordException(IllegalStateException("Shader compilation failed"))
            success = false
        }
        GlWrapper.attachShader(programId, shaderId)
        // Deleting right after attaching only flags the shader, and GL frees it once no program
        // holds it.
        GlWrapper.deleteShader(shaderId)
        return success
    }

    /**
     * Compiles and links the program
     *
     * @param vShader string containing vertex shader code
     * @param fShader string containing fragment shader code
     */
    private fun recompile(vShader: String, fShader: String) {
        if (BuildConfig.DEBUG) {
            GlWrapper.checkError("before Shader.recompile()")
        }
        // Disposing first deletes any previous program and keeps linked false during the rebuild.
        dispose()

        programId = GlWrapper.createProgram()
        val me = compileShader(GlWrapper.vertexShader(), vShader)

        // must be set before shader linking
        for (i in 0 until attributeCount) GlWrapper.bindAttribLocation(programId, i, "attrib$i")
        val fe = compileShader(GlWrapper.fragmentShader(), fShader)
        val success = IntArray(1)

        GlWrapper.linkProgram(programId)

        GlWrapper.getProgramiv(programId, GlWrapper.linkStatus(), success, 0)
        if (success[0] != GlWrapper.glTrue()) {
            // A link failure is reported only when both compiles passed, since a compile failure
            // has already been reported.
            if (me && fe) {
                val log = GlWrapper.getProgramInfoLog(programId)
                Log2.severe("Shader $filePath linkage failed:")
                Log2.severe(log)
                CrashReporter.setStringKey("fileName", filePath)
                CrashReporter.setStringKey("macros", macroString)
                CrashReporter.recordException(IllegalStateException(log))
            }
            GlWrapper.deleteProgram(programId)
            programId = 0
            return
        }
        // The program must be in use for uniform1i to set the sampler units.
        bind()

        // bind texture locations
        for (i in 0 until textureCount) {
            val location = GlWrapper.getUniformLocation(programId, "tex$i")
            if (location >= 0) {
                GlWrapper.uniform1i(location, i)
            }
        }
        // Leaves no program in use, so callers bind() before setting uniforms, as ParticleSystem
        // does.
        GlWrapper.useProgram(0)
        linked = me && fe
        if (BuildConfig.DEBUG) {
            GlWrapper.checkError("Shader.recompile()")
        }
    }

    fun bind() {
        GlWrapper.useProgram(programId)
        if (BuildConfig.DEBUG) {
            GlWrapper.checkError("Shader.bind()")
        }
    }

    /**
     * Deletes the program
     */
    fun dispose() {
        if (programId != 0) {
            GlWrapper.deleteProgram(programId)
        }
        programId = 0
        linked = false
    }

    // setters start
    fun setUniformFloat(name: String, value: Float) {
        GlWrapper.uniform1f(getUniformLocation(name), value)
    }

    fun setUniformInt(name: String, value: Int) {
        GlWrapper.uniform1i(getUniformLocation(name), value)
    }

    fun setUniformMatrix2(name: String, matrix: FloatArray?, count: Int) {
        GlWrapper.uniformMatrix2fv(getUniformLocation(name),
                count, false, matrix, 0)
    }

    /**
     * Not transposed, so matrix holds count column-major 4×4 matrices of 16 floats each, starting
     * at index 0.
     */
    fun setUniformMatrix4(name: String, matrix: FloatArray?, count: Int) {
        GlWrapper.uniformMatrix4fv(
                getUniformLocation(name), count, false, matrix, 0)
    }

    fun setUniformVector2(name: String, vector: FloatArray?, count: Int) {
        GlWrapper.uniform2fv(getUniformLocation(name), count, vector, 0)
    }

    fun setUniformVector3(name: String, vector: FloatArray?, count: Int) {
        GlWrapper.uniform3fv(getUniformLocation(name), count, vector, 0)
    }

    /**
     * count is the number of vec4 values, so vector needs 4 × count floats starting at index 0.
     */
    fun setUniformVector4(name: String, vector: FloatArray?, count: Int) {
        GlWrapper.uniform4fv(getUniformLocation(name), count, vector, 0)
    }
    // setters end
}
