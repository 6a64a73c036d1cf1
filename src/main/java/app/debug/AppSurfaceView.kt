/*
 * Builds a YoGLSurfaceView from the fragment's context and makes surface creation run no extra
 * setup of its own.
 */
package app.debug

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import app.format.LandscapeContentFragment
import yo.lib.gl.stage.YoGLSurfaceView

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("ViewConstructor")
class AppSurfaceView(app: LandscapeContentFragment) : YoGLSurfaceView(app.context) {
    override fun doGlSurfaceCreated() {
    }
}
