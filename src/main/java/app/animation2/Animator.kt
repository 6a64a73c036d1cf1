/*
 * Base for animations that keeps a listener list and a cancelled flag; start clears the flag,
 * cancel sets it, and subclasses override both.
 */
package app.animation2

abstract class Animator {
    @JvmField
    var listeners: ArrayList<AnimatorListener>? = null

    @JvmField
    var cancelled = false

    fun addListener(listener: AnimatorListener) {
        var listeners = listeners
        // The list is created on the first add, so null means no listeners; the same listener can
        // be added more than once.
        if (listeners == null) {
            listeners = ArrayList()
            this.listeners = listeners
        }
        listeners.add(listener)
    }

    open fun cancel() {
        cancelled = true
    }

    fun clearListeners() {
        val listeners = listeners
        if (listeners != null) {
            listeners.clear()
        }
        this.listeners = null
    }

    fun removeListener(listener: AnimatorListener) {
        val listeners = this.listeners ?: return
        listeners.remove(listener)
        // Resetting an emptied list to null keeps null as the only no-listener state, as
        // clearListeners also leaves it.
        if (listeners.size == 0) {
            this.listeners = null
        }
    }

    open fun start() {
        cancelled = false
    }

    interface AnimatorListener {
        fun onAnimationStart(animation: Animator)

        fun onAnimationEnd(animation: Animator)

        fun onAnimationRepeat(animation: Animator)

        fun onAnimationCancel(animation: Animator)
    }
}
