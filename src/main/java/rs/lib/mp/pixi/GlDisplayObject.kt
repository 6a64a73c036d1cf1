/*
 * Base for objects drawn directly with GL. The first render binds the object to a RenderStage,
 * runs doInit and listens for that stage's exit-frame event, which clears the initialized flag so
 * the next render repeats the setup. Each render folds the world transform, the stage's optional
 * view matrix and the projection into one 4x4 matrix for doRender.
 */
package rs.lib.mp.pixi

import app.buffer.ShaderProgram
import rs.lib.mp.event.EventListener

abstract class GlDisplayObject : DisplayObject() {
   protected var isGlInitialized: Boolean = false
   lateinit var renderer: RenderStage
   @JvmField protected var shader: ShaderProgram? = null
   private val tempTransform = MatrixUtils.identity3()
   private val transpose = FloatArray(16)
   private val transform4 = FloatArray(16)
   private val onSurfaceDropped = object : EventListener<Any> {
      override fun onEvent(event: Any) {
         drop()
      }
   }

   private fun drop() {
      isGlInitialized = false
      renderer.onExitFrame.remove(onSurfaceDropped)
   }

   private fun init(stage: RenderStage) {
      isGlInitialized = true
      stage.onExitFrame.add(onSurfaceDropped)
      this.renderer = stage
      doInit()
   }

   protected fun requireShader(): ShaderProgram = shader ?: throw IllegalStateException("Required value was null.")

   override fun doDispose() {
      // Nothing is done before the first render, since the lateinit renderer is set only there;
      // otherwise the shader is returned to the renderer's shader registry and the listener is
      // removed.
      if (!isGlInitialized) return

      val shader = shader
      renderer.shaders.dispose(shader)
      this.shader = null
      drop()
   }

   fun render(renderer: RenderStage, projection: FloatArray /* 16 */) {
      if (!isGlInitialized) init(renderer)
      // The affine matrix keeps translation in slots 2 and 5; a view matrix [1,0,10,0,1,20]
      // applied to an identity world transform yields [1,0,10,0,1,20], a shift by (10,20).
      var transform = getWorldTransform()
      val viewMatrix = renderer.viewMatrix
      if (viewMatrix != null) {
         val tempTransform = tempTransform
         tempTransform[0] = viewMatrix[0] * transform[0] + viewMatrix[1] * transform[3]
         tempTransform[1] = viewMatrix[0] * transform[1] + viewMatrix[1] * transform[4]
         tempTransform[2] = viewMatrix[0] * transform[2] + viewMatrix[1] * transform[5] + viewMatrix[2]
         tempTransform[3] = viewMatrix[3] * transform[0] + viewMatrix[4] * transform[3]
         tempTransform[4] = viewMatrix[3] * transform[1] + viewMatrix[4] * transform[4]
         tempTransform[5] = viewMatrix[3] * transform[2] + viewMatrix[4] * transform[5] + viewMatrix[5]
         transform = tempTransform
      }
      // transform4, transpose and tempTransform are reused every frame, so doRender receives the
      // same array on each call.
      MatrixUtils.toMatrix4(transform, transform4)
      MatrixUtils.copyTransposed(transpose, 0, transform4, 0)
      MatrixUtils.multiply(transform4, projection, transpose)
      doRender(transform4)
   }

   protected abstract fun doInit()

   protected abstract fun doRender(transform: FloatArray /* 16 */)
}
