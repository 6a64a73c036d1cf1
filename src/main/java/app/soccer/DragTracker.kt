/*
 * Tracks a dragged foot. addDragPoint stores each position with a timestamp, moves the clip there
 * and recomputes velocity. The velocity is the average motion over points from the last 150 ms,
 * converted by the same 200·game.scale pixels-per-second factor Ball uses.
 */
package app.soccer

import app.core.TimeUtils
import java.util.ArrayList
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.Point2

class DragTracker(private val game: FootballScreen, val clip: Bitmap2) {
    var speedLimit = 0f
    var lastX = 0f
    private set
    var lastY = 0f
    private set
    var isEnabled = true
    val velocity = Point2()
    private val dragQueue = ArrayList<TimedPoint>()

    private fun updateVelocity() {
        val now = TimeUtils.currentTimeMillis()
        // Drops points that are 150 ms old or older before averaging.
        while (dragQueue.size > 0 && (now - dragQueue[0].time) >= 150) {
            dragQueue.removeAt(0)
        };

        var avgVx = 0f
        var avgVy = 0f
        if (dragQueue.size != 0) {
            var totalTime = 0L
            var lastPoint: TimedPoint? = null
            for (point in dragQueue) {
                if (lastPoint != null) {
                    avgVx += point.point.x - lastPoint.point.x
                    avgVy += point.point.y - lastPoint.point.y
                    totalTime += point.time - lastPoint.time
                }
                lastPoint = point
            }
            // When the points span less than 20 ms, which includes a single point, velocity is
            // zeroed; an empty queue also leaves it at zero.
            if (totalTime < 20) {
                velocity.x = 0f
                velocity.y = 0f
                return
            }
            avgVx /= totalTime.toFloat()
            avgVy /= totalTime.toFloat()
        }
        // Converts pixels per millisecond into units of 200·game.scale pixels per second: 10 px
        // over 50 ms at scale 1 gives 0.2 × 5 = 1.
        val scale = 1000f / (game.scale * 200f)
        velocity.x = avgVx * scale
        velocity.y = avgVy * scale
    }

    fun addDragPoint(dragX: Float, dragY: Float) {
        lastX = dragX
        lastY = dragY
        val now = TimeUtils.currentTimeMillis()
        val point = TimedPoint(now, Point2(dragX, dragY))
        dragQueue.add(point)
        clip.x = dragX
        clip.y = dragY
        updateVelocity()
    }
}
