/*
 * Base event passed through Signal.dispatch, which calls dispatchComplete on it after every
 * listener has run; subclasses react by overriding doDispatchComplete.
 */
package rs.lib.mp.event

/**
 * Base event dispatched by [Signal]; carries a type and an optional target.
 */
open class Event2(type: String? = null) {
    open var target: Any? = null
    var type: String? = type
        protected set
    protected var myIsDispatched = false
    @JvmField
    var consumed = false

    /**
     * Marks the event as dispatched before running the hook, so overrides already see
     * myIsDispatched as true.
     */
    fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }

    protected open fun doDispatchComplete() {
        // empty
    }

    companion object {
        val RENDER = "render"
        val RESIZE = "resize"
        val ADDED = "added"
        val CHANGE = "change"
        val CHANGED = CHANGE

        @JvmStatic
        fun changeType() = CHANGE

        @JvmStatic
        fun defaultType() = "event"
    }
}
