/*
 * Builds a shared sound context with its own timer queue and attaches wind, bird, cricket, town
 * clock and sheep sounds to it. After start, each full landscape change or astronomical moment
 * change refreshes the context from the model, and the wind, bird, cricket and sheep controllers
 * then react. The clock controller takes the sound manager directly and only follows the play and
 * dispose calls. dispose removes the listener before tearing sounds down.
 */
package yo.lib.sound

import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.time.TimerQueue
import wind.WindModel
import yo.lib.mp.gl.sound.BirdSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController
import yo.lib.sound.town.TownClockSoundController

/**
 * Listens for changes in model and manages sound effects.
 * Not all sound controllers are driven by model changes, for example [TownClockSoundController].
 */
class ValleySoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val windController: WindSoundController
    private val birdMultiController: BirdSoundController
    private val cricketController: CricketSoundController
    private val clockController: TownClockSoundController
    private val sheepFlockController: SheepFlockSoundController
    private val onLandscapeContextChange: EventListener<Event>

    init {
        // A dedicated queue is set before any controller is built, since their scheduling requires
        // a non-null scheduler.
        soundContext.scheduler = TimerQueue()
        windController = WindSoundController(soundContext, windModel)
        // Wind starts inactive; reflectModel calls start on it with each refresh.
        windController.active = false
        birdMultiController = BirdSoundController(soundContext)
        cricketController = CricketSoundController(soundContext)
        clockController = TownClockSoundController(landscapeContext.soundManager, landscapeContext)
        // The clock is made quieter, and the sheep are panned to 0.5.
        clockController.volumeFactor = 0.1f
        sheepFlockController = SheepFlockSoundController(soundContext)
        sheepFlockController.pan = 0.5f
        onLandscapeContextChange = EventListener<Event> {
            // The cast assumes every event on this channel is a DeltaEvent carrying a
            // LandscapeContextDelta; any other event would throw.
            val event = (it as DeltaEvent).data as LandscapeContextDelta
            // A full change (a new location or landscape) always refreshes; otherwise only astronomical moment
            // changes do.
            if (event.all) {
                reflectModel()
                return@EventListener
            }
            val momentEvent = event.momentDelta
            if (momentEvent != null && momentEvent.astro) {
                reflectModel()
            }
        }
    }

    private fun reflectModel() {
        // The context is refreshed first, so every controller reads the new sun, season and
        // weather values.
        soundContext.refreshFromModel()
        windController.start()
        birdMultiController.update()
        cricketController.update()
        sheepFlockController.update()
    }

    fun dispose() {
        landscapeContext.deltaEvents.removeListener(onLandscapeContextChange)
        clockController.dispose()
        windController.dispose()
        soundContext.stopAll()
    }

    fun setPlay(value: Boolean) {
        soundContext.setPaused(value)
        clockController.setPlay(value)
    }

    fun start() {
        landscapeContext.deltaEvents.addListener(onLandscapeContextChange)
        // Applying the model at once gives sounds for the current state without waiting for the
        // first change event.
        reflectModel()

    }

}
