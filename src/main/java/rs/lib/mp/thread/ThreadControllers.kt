/*
 * Keeps a process-wide registry from thread id to that thread's controller, guarded by lock so
 * threads can register and look up concurrently. getCurrentController looks up the calling thread.
 * currentDeferrer throws IllegalStateException when the calling thread has no registered
 * controller.
 */
package rs.lib.mp.thread

object ThreadControllers {
    private val controllersByThreadId = HashMap<Long, ThreadController>()
    private val lock = Any()

    fun getControllerById(id: Long): ThreadController? {
        synchronized(lock) {
            return controllersByThreadId[id]
        }
    }

    fun getControllerForThread(thread: Thread): ThreadController? {
        return getControllerById(thread.id)
    }

    @JvmStatic
    fun getCurrentController(): ThreadController? {
        val thread = Thread.currentThread()
        return getControllerForThread(thread)
    }

    @JvmStatic
    val currentDeferrer: Deferrer
        get() = checkNotNull(getCurrentController()).deferrer

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread) {
        synchronized(lock) {
            // Registering again for the same thread replaces the earlier controller.
            controllersByThreadId.put(thread.id, controller)
        }
    }

    @JvmStatic
    fun unregister(thread: Thread) {
        synchronized(lock) {
            controllersByThreadId.remove(thread.id)
        }
    }

    lateinit var mainThreadController: ThreadController
}
