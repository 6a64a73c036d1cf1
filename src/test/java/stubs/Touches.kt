package stubs

import android.view.MotionEvent
import app.format.LandscapeContentFragment
import app.startup.AppWindow
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Point2
import yo.lib.gl.stage.YoGLSurfaceView
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min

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
 * A finger on the window's stage: down at [from], moved in steps to [to] (where given), up there,
 * through the GL surface view that shows the stage; waits until the GL thread has handled it.
 */
fun fingerMove(window: LandscapeContentFragment, from: Point2, to: Point2 = from) {
    val view = (0 until window.container.childCount).map { window.container.getChildAt(it) }.first { it is YoGLSurfaceView }
    val moves = if (to.x == from.x && to.y == from.y) emptyList() else (1..4).map { MotionEvent.ACTION_MOVE to it / 4f }
    for ((action, f) in listOf(MotionEvent.ACTION_DOWN to 0f) + moves + (MotionEvent.ACTION_UP to 1f)) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f, 0))
    }
    onGlThread(window) {}
}

/** A finger's tap on the middle of the part of [target] that lies on the stage. */
fun fingerTap(window: LandscapeContentFragment, target: UiControl) = fingerMove(window, onGlThread(window) {
    val a = target.localToGlobal(Point2(0f, 0f))
    val b = target.localToGlobal(Point2(target.width, target.height))
    val stage = target.requireStage()
    Point2((max(a.x, 0f) + min(b.x, stage.width.toFloat())) / 2, (max(a.y, 0f) + min(b.y, stage.height.toFloat())) / 2)
})
