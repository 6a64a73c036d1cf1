package waitscreen

import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.task.Task2

/**
 * Page shown inside the [screen]. The [screen] does attaching/detaching.
 */
open class WaitScreenPage(protected val screen: WaitScreen) : ValidatedBox() {
    /**
     * Listened by the screen to update its finished state.
     * */
    val pageSignal = Signal<Any>()
    private var attached = false
    val isAttached: Boolean
        get() = attached

    /**
     * If the screen may finish while this page is shown.
     * */
    var closable = true
        protected set

    /**
     * A second attach without detach throws. onAttach runs before the flag is set.
     */
    fun attach() {
        if (attached) {
            throw IllegalStateException("Already attached")
        }
        onAttach()
        attached = true
    }

    /**
     * detach is a no-op when not attached. The flag is cleared before onDetach.
     */
    fun detach() {
        if (!attached) return
        attached = false
        onDetach()
    }

    fun updateTask(newTask: Task2?, oldTask: Task2?) {
        onTaskChanged(newTask, oldTask)
    }

    protected open fun onAttach() {}

    protected open fun onDetach() {}
    protected open fun onTaskChanged(newTask: Task2?, oldTask: Task2?) {}
}
