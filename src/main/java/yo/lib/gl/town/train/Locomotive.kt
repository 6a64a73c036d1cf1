package yo.lib.gl.town.train

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.vehicle.Vehicle
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The engine at the head of a train (its first child): it sounds its engine when the train starts
 * and its horn when tapped. attachX is where the train's cars couple to it.
 */
abstract class Locomotive(@JvmField val train: Train, landscapeView: LandscapeView, container: DisplayObjectContainer) :
    Vehicle(landscapeView, container) {
    var attachX = 0f
        private set

    init {
        train.addChild(this)
    }

    protected fun setAttachX(value: Float) {
        attachX = value
    }

    override fun start() {
        super.start()
        startSound(getEngineSoundPath(), getMaxEngineVolume())
    }

    override fun doTapSound() {
        train.startSound(getHornSoundPath(), getHornVolume())
    }

    override fun doPlay(value: Boolean) {
        doPlayChange(value)
    }

    protected open fun doPlayChange(play: Boolean) {}

    protected abstract fun getEngineSoundPath(): String

    protected abstract fun getHornSoundPath(): String

    protected abstract fun getHornVolume(): Float

    protected abstract fun getMaxEngineVolume(): Float
}
