/*
 * Chimes a town clock in step with the landscape's moment. While the moment is live and playing is
 * on, an IdleTimer polls the local time and chimes when a new minute lands on an hour, half hour
 * or quarter hour. Hour chimes run as a ChimesScript that calls back into startSound and the
 * shared ticker. Every sound goes through one SoundPoolAudio, whose enabled flag follows setPlay.
 */
package yo.lib.sound.town

import app.audio.sound.SoundPoolAudio
import app.graphics.math.SoundManager
import app.observable.LandscapeContext

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment

import app.time.IdleTimer
import app.core.TimeUtils

class TownClockSoundController(soundManager: SoundManager, context: LandscapeContext) {
    val ticker = context.ticker
    private val moment: Moment = context.moment
    private val pool = SoundPoolAudio(soundManager)
    var volumeFactor = 1f
    private var isPlay = false
    /**
     * -1 means no minute has been seen yet, so the first poll only records the minute and never
     * chimes.
     */
    private var lastMinuteCount: Long = -1
    private var liveTimer = IdleTimer(1000)
    private var chimesScript: ChimesScript? = null

    private val onMomentChange = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            validateLiveMode()
        }
    }

    init {
        moment.onChange.add(onMomentChange)
        validateLiveMode()
    }

    private val liveTick = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            reflectLiveTime()
        }
    }

    fun playHour(hour: Int) {
        // Only one script runs at a time, so a new hour call cancels any previous one.
        chimesScript?.cancel()
        val script = ChimesScript(this)
        chimesScript = script
        // Maps hours 0–23 to 1–12 strikes: hour 0 or 12 gives 12 strikes, and hour 15 gives 3.
        script.strikeCount = hour % 12
        if (script.strikeCount == 0) {
            script.strikeCount = 12
        }
        script.melodyName = null
        // Noon and hour 20 add a melody with melodyMs 2000 before the strikes.
        if (hour == 12 || hour == 20) {
            script.melodyName = "chimes_melody"
            script.melodyMs = 2000f
        }
        script.start()
        script.isPlay = isPlay
    }

    private fun validateLiveMode() {
        val flag = moment.isLive() && isPlay
        // Returns early when the timer's running state already matches, so liveTick is added or
        // removed only once per switch.
        if (liveTimer.isRunning() == flag) {
            return
        }
        liveTimer.setActive(flag)
        if (flag) {
            liveTimer.onTick.add(liveTick)
            reflectLiveTime()
        } else {
            liveTimer.onTick.remove(liveTick)
        }
    }

    /**
     * Plays the chimes when the next minute starts a new hour, half hour or quarter hour.
     */
    private fun reflectLiveTime() {
        val time = moment.getLocalTime()
        val minuteCount = TimeUtils.minuteCount(time)
        if (lastMinuteCount == minuteCount) {
            return
        }
        // Chimes only when exactly one minute has passed since the last poll; larger or backward
        // jumps just resync lastMinuteCount. Example: a last count of 779 and a count of 780 give
        // minute 0 and hours 13, so playHour(13) strikes once.
        if (lastMinuteCount != -1L && minuteCount - lastMinuteCount == 1L) {
            val minute = (minuteCount % 60).toInt()
            val hours = ((minuteCount / 60f) % 24).toInt()
            if (minute % 60 == 0) {
                playHour(hours)
            } else if (minute == 30) {
                playHalfHour()
            } else if (minute == 15 || minute == 45) {
                playQuaterHour()
            }
        }
        lastMinuteCount = minuteCount
    }

    fun playCuckoo() {
        startSound("cuckoo_chime_1", 1f)
    }

    private fun playHalfHour() {
        startSound("chimes_half_hour")
    }

    private fun playQuaterHour() {
        startSound("chimes_quarter_hour")
    }

    fun startSound(name: String) {
        startSound(name, 1f)
    }

    fun startSound(name: String, volume: Float) {
        var volume = volume
        // Each sound plays at half the requested volume times volumeFactor, with the yolib/
        // prefix. For example, playCuckoo with a factor of 1 plays at 0.5.
        volume *= .5f
        volume *= volumeFactor
        pool.startSound("yolib/$name", volume, 0f, 0)
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) {
            return
        }
        isPlay = value
        validateLiveMode()
        pool.enabled = isPlay
        chimesScript?.isPlay = isPlay
    }

    fun dispose() {
        chimesScript?.cancel()
        chimesScript = null
        pool.dispose()
        // liveTick is attached only while the timer runs, so it needs removing only in that case.
        if (liveTimer.isRunning()) {
            liveTimer.onTick.remove(liveTick)
        }
        moment.onChange.remove(onMomentChange)
    }
}
