/*
 * Runs tile and load requests on a JobLauncher and keeps an atomic count of the jobs still
 * executing, which getPending reads. When a tile request fires onComplete, it loops back through
 * submitRequest. That step marks the request active and hands it to the listener.
 */
package app.forecast

import app.radar.request.BaseRequest
import app.radar.request.TileRequest
import kotlinx.atomicfu.atomic
import rs.lib.mp.event.EventListener

internal class RequestManager {
    companion object

    var active = false
    var listener : RequestListener? = null
    private var paused = false
    private val loader = JobLauncher()
    /**
     * The counter is atomic because background jobs decrement it while callers increment it and
     * read it.
     */
    private val pending = atomic(0)

    fun getPending(): Int {
        return pending.value
    }

    fun submitRequest(request: TileRequest) {
        if (paused) return

        request.isActive = true
        listener?.onRequest(request)
    }

    interface RequestListener {
        fun onRequest(request: TileRequest)
    }

    fun enqueueLoad(request: BaseRequest<Any>) {
        pending.incrementAndGet()
        // The finally block decrements the count even when execute throws, so failed jobs do not
        // leave it raised.
        loader.launch { try { request.execute() } finally { pending.decrementAndGet() } }
    }

    fun enqueueRequest(request: TileRequest) {
        pending.incrementAndGet()
        // The completion listener is attached before the job launches, so an early onComplete is
        // not missed.
        request.onComplete.addOnceListener(object : EventListener<Boolean?> {
            override fun onEvent(b: Boolean?) {
                this@RequestManager.submitRequest(request)
            }
        })
        loader.launch { try { request.execute() } finally { pending.decrementAndGet() } }
    }
}
