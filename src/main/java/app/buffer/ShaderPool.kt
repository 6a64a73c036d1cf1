package app.buffer

import rs.lib.mp.pixi.RenderStage

/**
 * The renderer's shader programs. Each load compiles its own program; dispose deletes one, clear
 * deletes all that are still loaded.
 */
class ShaderPool {
    private val shaders = LinkedHashSet<ShaderProgram>()

    fun loadShader(renderer: RenderStage, path: String, macros: Set<String>): ShaderProgram {
        val shader = ShaderProgram(renderer, path, macros)
        shaders.add(shader)
        return shader
    }

    /**
     * A null shader, or one not loaded here, is ignored.
     */
    fun dispose(shader: ShaderProgram?) {
        if (shader == null || !shaders.remove(shader)) return
        shader.dispose()
    }

    fun clear() {
        for (shader in shaders) {
            shader.dispose()
        }
        shaders.clear()
    }
}
