/*
 * Runs a MovieClipPlayer as a Script. doStart rewinds the player and attaches a tick listener,
 * each tick counts down toward finish, and cancel or finish unpause the player and detach the
 * listener.
 */
package rs.lib.mp.gl.display

import app.core.Logger
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.script.Script

class TrackScript(private val track: MovieClipPlayer) : Script() {

    var listener: MovieClipPlayer.MovieClipPlayerListener? = null

    // -1 means the track loops endlessly
    private var repeatCount = 1

    /**
     * Reloaded from repeatCount on each doStart, so a later setRepeatCount takes effect only on
     * the next start.
     */
    private var ticksLeft = 1

    fun setRepeatCount(n: Int) {
        // Zero is refused because ticksLeft would drop below zero and never finish.
        if (n == 0) {
            Logger.severe("TrackScript.repeatCount(), unexpected repeatCount, n=${n}")
            return
        }
        repeatCount = n
    }

    private val playerListener = object: MovieClipPlayer.MovieClipPlayerListener {
        override fun onTick(player: MovieClipPlayer) {
            listener?.onTick(player)
            if (!isRunning) return
            // Endless mode never finishes; each tick re-syncs the pause state with isPlay.
            if (repeatCount == -1) {
                player.setPaused(!this@TrackScript.isPlay)
                return
            }
            ticksLeft--
            if (ticksLeft == 0) {
                finish()
            }
        }
    }

    override fun doCancel() {
        track.setPaused(false)
        track.listener = null
    }

    override fun doFinish() {
        track.setPaused(false)
        track.listener = null
    }

    override fun doPlay(play: Boolean) {
        if (!isRunning) return
        track.setPaused(!play)
    }

    override fun doStart() {
        if (track.isForward()) track.gotoStartFrame() else track.gotoEndFrame()
        track.listener = playerListener
        ticksLeft = repeatCount
        if (repeatCount == -1) {
            track.setLoop(true)
        }
        track.setPaused(!isPlay)
    }
}
