/*
 * Plays an hour chime as a timed run of strikes, optionally preceded by a melody, through the
 * host's startSound and ticker. doStart plays the melody or the first strike and hooks the ticker.
 * Each tick counts the timers down by ticker.delta, and the script finishes itself after
 * strikeCount strikes, which unhooks the ticker in doFinish.
 */
package yo.lib.sound.town

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script

class ChimesScript(private val host: TownClockSoundController) : Script() {
    private var strikeTimer: Float = 0f
    private var melodyTimer: Float = 0f
    var strikeCount = 1
    var strikeDelay = DEFAULT_STRIKE_DELAY
    private var strikeIndex: Int = 0
    var melodyName: String? = null
    var melodyMs = 0f

    override fun doStart() {
        // With a melody, no strike plays at start: strikeIndex stays 0, and the first strike comes
        // one strikeDelay after the melody ends.
        if (melodyName != null) {
            melodyTimer = melodyMs
            host.startSound(melodyName!!)
        } else {
            strikeTimer = strikeDelay
            strikeIndex++
            host.startSound(STRIKE_SOUND_NAME)
        }
        host.ticker.onTick.add(tickerTick)
    }

    override fun doFinish() {
        host.ticker.onTick.remove(tickerTick)
    }

    private val tickerTick = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            val timeDelta = host.ticker.delta
            // Example with strikeCount 3, no melody and delay 3000: strikes play at 0, 3000 and
            // 6000, and at 9000 strikeIndex reaches 4 and the script finishes.
            if (melodyTimer != 0f) {
                melodyTimer -= timeDelta
                if (melodyTimer <= 0) {
                    melodyTimer = 0f
                    strikeTimer = strikeDelay
                }
            } else if (strikeTimer != 0f) {
                strikeTimer -= timeDelta
                if (strikeTimer <= 0) {
                    strikeIndex++
                    strikeTimer = strikeDelay
                    if (strikeIndex > strikeCount) {
                        strikeTimer = 0f
                        finish()
                    } else {
                        host.startSound(STRIKE_SOUND_NAME)
                    }
                }
            }
        }
    }

    companion object {
        private const val STRIKE_SOUND_NAME = "chimes_1_hour"
        private const val DEFAULT_STRIKE_DELAY = 3000f
    }
}
