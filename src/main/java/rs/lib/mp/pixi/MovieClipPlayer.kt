/*
 * Drives a SubTextureAnimation one frame per IdleTimer tick, stepping forward or backward between
 * a start and an end frame and optionally looping. The constructor stops the clip and subscribes
 * tick to the timer. Each tick moves one frame and calls the listener when a boundary frame is
 * reached. Frame numbers here are 1-based, while the clip's gotoFrame takes a 0-based index, so
 * every jump subtracts one.
 */
package rs.lib.mp.pixi

import app.core.Logger
import rs.lib.mp.event.Event
import app.time.IdleTimer

class MovieClipPlayer(val movieClip: SubTextureAnimation) {
    @JvmField
    var listener: MovieClipPlayerListener? = null
    private var name: String? = null
    private var loop = false
    private var stopOnEnd = false
    private var forward = true
    private var startFrame = -1
    private var endFrame = -1
    /**
     * Timer period in milliseconds. setFrameRate replaces it, e.g. 30 fps gives 1000/30 truncated
     * to 33.
     */
    private val ticker = IdleTimer(33)


    interface MovieClipPlayerListener {
        fun onTick(player: MovieClipPlayer)
    }

    init {
        startFrame = 1
        endFrame = movieClip.frameCount
        movieClip.stop()
        ticker.event.add(::tick)
    }

    private fun tick(e: Event) {
        val mc = this.movieClip
        if (mc.parent == null) {
            Logger.severe("MovieClipPlayer.tick(), mc is not added to parent, name=${mc.name}, uin=${ticker.hashCode()}")
        }
        // Converts the clip's 0-based index to the 1-based numbering used by startFrame and
        // endFrame.
        var frame = mc.frameIndex + 1
        var end: Boolean
        if (forward) {
            // Forward example with endFrame 10: index 8 gives frame 9, which is advanced to 10 and
            // flagged as end. On the next tick index 9 gives frame 10 here, so the player either
            // wraps to startFrame + 1 when looping or stops the timer and stays on 10.
            end = (frame == endFrame)
            if (end) {
                if (loop) {
                    frame = startFrame + 1
                } else {
                    ticker.stop()
                    if (stopOnEnd) {
                        frame = startFrame
                    }
                }
            } else {
                frame++
                end = (frame == endFrame)
            }
        } else {
            // Mirrors the forward case: reaching startFrame wraps to endFrame - 1 when looping,
            // otherwise stops the timer.
            end = (frame == startFrame)
            if (end) {
                if (loop) {
                    frame = endFrame - 1
                } else {
                    ticker.stop()
                    if (stopOnEnd) {
                        frame = endFrame
                    }
                }
            } else {
                frame--
                end = (frame == startFrame)
            }
        }
        // Clamps a frame beyond the range. For example, index 11 with endFrame 10 gives frame 13,
        // which is set back to 10.
        if ((frame > endFrame)) {
            Logger.severe("frame > myEndFrame, fixed")
            frame = endFrame
        }
        this.movieClip.gotoFrame(frame - 1)
        if (end) {
            notifyListener()
        }
    }

    private fun notifyListener() {
        val listener = this.listener
        listener?.onTick(this)
    }

    fun dispose() {
        ticker.event.remove(::tick)
        ticker.stop()
        if (!movieClip.isDisposed) {
            movieClip.dispose()
        }
    }

    fun getName(): String {
        return name ?: movieClip.name
    }

    fun gotoEndFrame() {
        movieClip.gotoFrame(endFrame - 1)
    }

    fun gotoStartFrame() {
        movieClip.gotoFrame(startFrame - 1)
    }

    fun isForward(): Boolean {
        return forward
    }


    /**
     * -1 selects the clip's last frame.
     */
    fun setEndFrame(end: Int) {
        endFrame = if (end == -1) {
            movieClip.frameCount
        } else {
            end
        }
    }

    fun setForward(f: Boolean) {
        forward = f
    }

    fun setFrameRate(fps: Int) {
        val period = (1000f / fps).toLong()
        ticker.setDelay(period)
    }

    fun setLoop(v: Boolean) {
        loop = v
    }

    fun setPaused(value: Boolean) {
        ticker.setRunning(!value)
    }

    /**
     * -1 selects frame 1. The clip jumps to the new start immediately.
     */
    fun setStartFrame(start: Int) {
        startFrame = if (start == -1) {
            1;
        } else {
            start;
        }
        movieClip.gotoFrame(startFrame - 1)
    }

}
