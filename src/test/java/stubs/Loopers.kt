package stubs

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import java.time.Duration

/**
 * Runs the main looper in 50 ms steps, giving other threads (the stand-in servers' clients) time
 * between them, until the condition holds; fails after 20 s.
 */
fun pumpUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/**
 * Runs the main looper's due work until the task has finished, then once more for what its finish
 * posted; fails after 20 s.
 */
fun runUntilFinished(task: Task2) {
    val end = System.currentTimeMillis() + 20000
    while (!task.isFinished) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Runs the main looper's due work, without moving its clock, until the condition holds; fails
 * after the given seconds.
 */
@JvmOverloads
fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
