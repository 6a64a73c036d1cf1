/*
 * Drives the landscape's sounds from its context: wind, birds, pond and crickets through their own
 * controllers, plus a looping brook stream handled here. All of them share one SoundContext that
 * has its own TimerQueue scheduler. start subscribes to the context's delta events and runs update
 * once; dispose unsubscribes and stops every sound in the group. update refreshes the shared
 * context, then updates each controller and decides whether the brook plays.
 */
package app.pelsalix

import app.graphics.math.SoundClip
import app.graphics.math.SoundFactory
import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import app.time.TimerQueue
import wind.WindModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.sound.BirdSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController
import yo.lib.sound.PondSoundController

class SeasonSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundGroup: SoundContext
    private val windSound: WindSoundController
    private val ambientSound: BirdSoundController
    private val pondSound: PondSoundController
    private val effectSound: CricketSoundController
    private val brookClip: SoundClip

    private val listener: EventListener<DeltaEvent>

    init {

        val soundManager = landscapeContext.soundManager
        soundGroup = SoundContext(soundManager, landscapeContext)
        soundGroup.scheduler = TimerQueue()
        windSound = WindSoundController(soundGroup, windModel)
        ambientSound = BirdSoundController(soundGroup)
        pondSound = PondSoundController(soundGroup)
        effectSound = CricketSoundController(soundGroup)

        brookClip = SoundFactory.createStreamSound(soundManager, "yolib/brook_loop_1.ogg")
        // Registered so the sound group loops, pauses and disposes it.
        soundGroup.addLoop(brookClip)


        // Context changes that touch everything, the moment, or the weather trigger a full update;
        // other deltas are ignored.
        listener = EventListener { e ->
            val event = (e as DeltaEvent).delta as LandscapeContextDelta
            if (event.all || event.momentDelta?.moment == true) {
                this.update()
                return@EventListener
            }
            if (event.weather) {
                this.update()
            }
        }


    }

    private fun update() {
        val soundContext = soundGroup
        soundContext.refreshFromModel()

        windSound.start()

        // the brook is silent when it is frozen
        var brookVolume = 1f
        // An unknown (NaN) temperature leaves the brook audible. At -2 or below it is muted, while
        // -1.5 still plays.
        if (!soundContext.temperature.isNaN()) {
            if (soundContext.temperature <= -2) {
                brookVolume = Float.NaN
            }
        }

        // A NaN volume stands for silence, so it decides whether the clip plays at all.
        val isPlaying = !brookVolume.isNaN()
        brookClip.setPlaying(isPlaying)
        if (isPlaying) {
            brookClip.speed = 1f
            // With a volume of 1 this gives 1 * 0.2 * 4 = 0.8.
            brookClip.volume = brookVolume * 0.2f * 4
        }

        ambientSound.update()
        pondSound.update()
        effectSound.update()
    }

    fun dispose() {
        landscapeContext.deltaEvents.remove(listener)
        windSound.dispose()
        soundGroup.stopAll()
    }

    fun start() {
        landscapeContext.deltaEvents.add(listener)
        update()
    }

    fun setPlaying(isPlay: Boolean) {
        soundGroup.setPaused(isPlay)
    }
}
