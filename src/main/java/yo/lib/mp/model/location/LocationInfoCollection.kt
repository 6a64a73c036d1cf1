package yo.lib.mp.model.location

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * All known [LocationInfo]s, keyed by their id without the "gn:" prefix.
 *
 * The infos' own changes are gathered and sent on [onChange] as one [Delta] by [apply].
 */
object LocationInfoCollection {
    private val _map = LinkedHashMap<String, LocationInfo>()

    @JvmStatic
    val map: Map<String, LocationInfo>
        get() {
            assertThread()
            return _map
        }

    @JvmField
    val onChange = Signal<Event>()
    @JvmField
    val onInfoAdded = Signal<LocationInfo>()
    @JvmField
    val onInfoRemoved = Signal<LocationInfo>()

    private var delta: Delta? = null
    private var protectedThread: Thread? = null

    private val onInfoChange = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            val infoDelta = (e as Event).data as LocationInfoDelta
            requestDelta().infoDeltas.add(infoDelta)
        }
    }

    /**
     * Once enabled, the collection may only be used on the thread that enabled it.
     */
    @JvmStatic
    fun setMainThreadProtectionEnabled(value: Boolean) {
        protectedThread = if (value) Thread.currentThread() else null
    }

    private fun assertThread() {
        val thread = protectedThread ?: return
        check(thread === Thread.currentThread()) { "LocationInfoCollection used on ${Thread.currentThread().name}, expected ${thread.name}" }
    }

    @JvmStatic
    fun get(id: String): LocationInfo {
        return getOrNull(id) ?: throw IllegalStateException("LocationInfo not found, id=$id")
    }

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? {
        assertThread()
        if (id == null) return null
        return _map[LocationId.stripGn(id)]
    }

    /**
     * Adds the info, or replaces the one with the same id.
     */
    @JvmStatic
    fun put(info: LocationInfo) {
        assertThread()
        val key = LocationId.stripGn(info.id)
        val old = _map.put(key, info)
        if (old === info) return
        if (old != null) {
            old.onChange.removeListener(onInfoChange)
            onInfoRemoved.dispatch(old)
        }
        info.onChange.addListener(onInfoChange)
        onInfoAdded.dispatch(info)
    }

    @JvmStatic
    fun remove(info: LocationInfo) {
        assertThread()
        val key = LocationId.stripGn(info.id)
        if (_map[key] !== info) throw IllegalStateException("LocationInfo is not in the collection, id=${info.id}")
        _map.remove(key)
        info.onChange.removeListener(onInfoChange)
        onInfoRemoved.dispatch(info)
    }

    /**
     * Normalized ids of all infos, a copy that may be walked while the collection changes.
     */
    @JvmStatic
    fun cloneCollectedIds(): List<String> {
        assertThread()
        return _map.keys.map { LocationId.normalizeId(it) }
    }

    /**
     * Applies the pending changes of every info, then dispatches them together.
     */
    @JvmStatic
    fun apply() {
        assertThread()
        for (info in _map.values.toList()) {
            info.apply()
        }
        val delta = delta ?: return
        this.delta = null
        onChange.dispatch(DeltaEvent(Event2.CHANGE, delta))
    }

    private fun requestDelta(): Delta {
        var result = delta
        if (result == null) {
            result = Delta()
            delta = result
        }
        return result
    }

    override fun toString(): String {
        return _map.values.joinToString("\n") { it.toString() }
    }

    class Delta {
        val infoDeltas = ArrayList<LocationInfoDelta>()

        override fun toString(): String {
            return infoDeltas.joinToString("\n")
        }
    }
}
