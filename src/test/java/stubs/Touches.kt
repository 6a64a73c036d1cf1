package stubs

import android.view.MotionEvent
import app.format.LandscapeContentFragment
import app.startup.AppWindow
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Point2
import yo.lib.gl.stage.YoGLSurfaceView
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the block on the window's GL thread, where its display tree lives, and waits for it; fails
 * after 60 s, as it does when the GL thread has died.
 */
fun <T> onGlThread(window: AppWindow, block: () -> T): T {
    val result = AtomicReference<Result<T>>()
    window.glThreadController.post { result.set(runCatching(block)) }
    waitUntil(60) { result.get() != null }
    return result.get().getOrThrow()
}

/**
 * A finger's tap on the middle of [target]: down and up through the GL surface view that shows
 * the window's stage; waits until the GL thread has handled it.
 */
fun fingerTap(window: LandscapeContentFragment, target: UiControl) {
    val p = onGlThread(window) { target.localToGlobal(Point2(target.width / 2, target.height / 2)) }
    val view = (0 until window.container.childCount).map { window.container.getChildAt(it) }.first { it is YoGLSurfaceView }
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0))
    }
    onGlThread(window) {}
}
