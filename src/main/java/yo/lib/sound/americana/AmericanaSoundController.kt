/*
 * Drives the sounds of an Americana landscape through one SoundContext that both an ambient
 * controller and a wind controller are built on. Construction gives the context a TimerQueue
 * scheduler and leaves wind inactive. start() subscribes to landscape deltas and does a first
 * refresh, which re-reads the context from the model and starts wind. Later refreshes come only
 * from a full delta, or from an astro delta whose sun elevation differs from the cached one.
 */
package yo.lib.sound.americana

import wind.WindModel

import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta

import app.time.TimerQueue

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener

import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

/**
 * Plays the ambient and wind sounds of an Americana landscape.
 */
class AmericanaSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val ambientController = AmericanaAmbientSoundController(soundContext)
    private val windController = WindSoundController(soundContext, windModel)
    /**
     * Starts as NaN, and NaN compares unequal to every value, so the first astro delta always
     * counts as an elevation change.
     */
    private var currentSunElevation: Double = Double.NaN


    init {
        soundContext.scheduler = TimerQueue()
        windController.active = false
    }

    fun dispose() {
        // Removing the listener first stops later deltas from refreshing controllers that are
        // being disposed.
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
            // A full delta always reflects the model and re-reads the elevation, so the
            // cached value stays in sync.
            if (delta!!.all) {
                currentSunElevation = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation.toDouble()
                reflectModel()
            } else {
                // A partial delta matters only when it carries astro changes, and even then only
                // an actual change in elevation triggers a refresh.
                if (delta.momentDelta != null && delta.momentDelta!!.astro) {
                    val elevation = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation.toDouble()
                    if (currentSunElevation != elevation) {
                        currentSunElevation = elevation
                        reflectModel()
                    }
                }
            }
        }
    }

}
