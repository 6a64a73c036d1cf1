/*
 * Runs the sounds of a town landscape in the same way as the Americana controller. One
 * SoundContext with a TimerQueue scheduler is shared by an ambient controller and a wind
 * controller that starts out inactive. start() subscribes to landscape deltas and refreshes once,
 * re-reading the context from the model and starting wind. Later refreshes come from full deltas,
 * or from astro deltas whose sun elevation differs from the cached value.
 */
package yo.lib.sound.town

import wind.WindModel

import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta

import app.time.TimerQueue

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener

import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

/**
 * Plays the ambient and wind sounds of a town landscape.
 */
class TownSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private var soundContext: SoundContext
    private var windController: WindSoundController
    private var ambientController: TownAmbientSoundController
    /**
     * NaN compares unequal to any elevation, so the first astro delta always triggers a refresh.
     */
    private var currentSunElevation: Double = Double.NaN


    init {
        // The context has to be created before both controllers, because each is built on it.
        soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
        ambientController = TownAmbientSoundController(soundContext)
        windController = WindSoundController(soundContext, windModel)
        soundContext.scheduler = TimerQueue()
        windController.active = false
    }

    fun dispose() {
        // Unsubscribing first keeps further deltas from refreshing controllers that are being torn
        // down.
        landscapeContext.deltaEvents.remove(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.stopAll()
    }

    fun setPlay(value: Boolean) {
        soundContext.setPaused(value)
    }

    fun start() {
        landscapeContext.deltaEvents.add(onLandscapeContextChange)
        reflectModel()
    }

    private fun reflectModel() {
        soundContext.refreshFromModel()
        windController.start()
    }

    /**
     * Reflects the model on a full change, or when the sun elevation has changed.
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta: LandscapeContextDelta? = value.data as LandscapeContextDelta
            if (delta!!.all) {
                // A full delta always reflects the model and stores the elevation
                // as-is.
                currentSunElevation = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation
                reflectModel()
            } else {
                if (delta.momentDelta != null && delta.momentDelta!!.astro) {
                    // The elevation is narrowed to Float before the comparison, so a change finer
                    // than Float precision does not trigger a refresh.
                    val elevation = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation.toFloat().toDouble()
                    if (currentSunElevation != elevation) {
                        currentSunElevation = elevation
                        reflectModel()
                    }
                }
            }
        }
    }

}
