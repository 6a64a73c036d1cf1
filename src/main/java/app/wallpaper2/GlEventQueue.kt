/*
 * Sends every runnable and lambda posted to this dispatcher to the given view's queueEvent, so
 * they run on that view's GL thread.
 */
package app.wallpaper2

import android.opengl.GLSurfaceView
import app.core.Action2
import app.dispatch.TimedCallbackDispatcher

class GlEventQueue(view: GLSurfaceView): TimedCallbackDispatcher() {
	private val surfaceView = view
	
	override fun postRunnable(runnable: Action2) {
		surfaceView.queueEvent(runnable::run)
	}

	override fun postLambda(lambda: kotlin.Function0<Unit>) {
		surfaceView.queueEvent(lambda)
	}
}
