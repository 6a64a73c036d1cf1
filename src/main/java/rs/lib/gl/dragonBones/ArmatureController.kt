/*
 * Keeps a cache of armatures by name and shows at most one of them inside the given display
 * container. requestArmature builds missing armatures through the overridable buildArmature and
 * caches them. selectArmature swaps which one is attached and playing. The time scale and
 * animation name set beforehand are applied to armatures as they are added or selected. isRunning,
 * set by startAnimation and stopAnimation, decides whether a newly selected armature plays or
 * stops on its frame, while isPlay separately gates advanceTime.
 */
package rs.lib.gl.dragonBones

import dragonBones.Armature
import dragonBones.ArmatureFactory
import java.util.HashMap
import app.prompt.Log2
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer

open class ArmatureController(@JvmField var display: DisplayObjectContainer) {
    var onArmatureChange = Signal<Any>()
    protected lateinit var armatureFactory: ArmatureFactory
    var isDisposed: Boolean = false
        private set
    private var currentArmature: Armature? = null
    protected var armatureMap = HashMap<String, Armature>()
    /**
     * NaN means no time scale was set, so addArmature leaves new armatures at their own scale.
     */
    private var timeScale = Float.NaN
    private var myAnimationName: String? = null
    var isPlay: Boolean = false
    private var isRunning: Boolean = false

    fun addArmature(armature: Armature) {
        armatureMap[checkNotNull(armature.name)] = armature
        if (!timeScale.isNaN()) {
            armature.animation.timeScale = timeScale
        }
    }

    fun advanceTime(time: Long) {
        // When isPlay is true an armature must be selected, otherwise requireCurrentArmature
        // throws.
        if (!isPlay) return
        requireCurrentArmature().advanceTime(time)
    }

    open fun buildArmature(name: String): Armature {
        return armatureFactory.buildArmature(name)
    }

    fun dispose() {
        // Deselecting first detaches the current display; every cached armature is then disposed,
        // including ones never shown.
        selectArmature(null)
        for ((_, armature) in armatureMap) {
            armature.dispose()
        }
        isDisposed = true
    }

    fun getCurrentArmature(): Armature? = currentArmature

    fun removeArmature(name: String) {
        armatureMap.remove(name)
    }

    fun requestArmature(name: String): Armature {
        var armature = armatureMap[name]
        if (armature == null) {
            armature = buildArmature(name)
            addArmature(armature)
        }
        return armature
    }

    fun requireCurrentArmature(): Armature {
        return checkNotNull(currentArmature)
    }

    fun selectArmature(name: String?): Armature? {
        // This also matches when both are null, so selecting null with nothing selected returns at
        // once.
        if (currentArmature?.name == name) {
            return currentArmature
        }
        currentArmature?.let {
            val oldArmatureDisplay = it.display
            if (oldArmatureDisplay.parent != null) {
                display.removeChild(oldArmatureDisplay)
            }
            if (isRunning) {
                it.animation.stop()
            }
            setCurrentArmature(null)
        }
        // Selecting null only clears the selection; no hook runs and onArmatureChange is not
        // dispatched.
        if (name == null) return null
        val armature = requestArmature(name)
        val armatureDisplay = armature.display
        display.addChild(armatureDisplay)
        currentArmature = armature
        if (isRunning) {
            armature.animation.gotoAndPlay(myAnimationName)
        }
        else {
            armature.animation.gotoAndStop(myAnimationName)
        }
        doAfterArmatureChange()
        onArmatureChange.dispatch()
        return armature;
    }

    protected open fun doAfterArmatureChange() {}

    fun setAnimationName(name: String) {
        if (myAnimationName == name) return
        myAnimationName = name
    }

    protected fun setCurrentArmature(value: Armature?) {
        currentArmature = value
    }

    fun setTimeScale(value: Float) {
        if (timeScale == value) return
        timeScale = value
        for ((_, armature) in armatureMap) {
            armature.animation.timeScale = value
        }
    }

    fun startAnimation() {
        if (isRunning) return
        isRunning = true
        // isRunning is already set here, so a later selectArmature, with an animation name set,
        // still starts the chosen armature playing.
        if (currentArmature == null || myAnimationName == null) {
            Log2.warn("no armature selected or track name is not set, skipped")
            return
        }
        if (!requireCurrentArmature().animation.isPlaying()) {
            requireCurrentArmature().animation.gotoAndPlay(myAnimationName)
        }
        requireCurrentArmature().animation.state!!.play()
    }

    fun stopAnimation() {
        if (!isRunning) return
        isRunning = false
        if (currentArmature!!.animation.isPlaying()) {
            currentArmature!!.animation.stop()
        }
    }

}
