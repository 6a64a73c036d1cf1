package obrorio

import android.annotation.SuppressLint
import android.content.Context
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The photo editor's GL view: the landscape's sky and weather drawn behind the photo preview.
 */
@SuppressLint("ViewConstructor")
class ObroRioGlView(context: Context?) : YoGLSurfaceView(checkNotNull(context)) {
    override fun doGlSurfaceCreated() {
    }
}
