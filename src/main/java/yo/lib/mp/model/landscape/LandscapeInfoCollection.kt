package yo.lib.mp.model.landscape

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * All known [LandscapeInfo]s by id. The infos' changes and the additions are sent on [onChange]
 * as one [LandscapeInfoCollectionDelta].
 */
object LandscapeInfoCollection {
    private val map = LinkedHashMap<String, LandscapeInfo>()

    @JvmField
    val onChange = Signal<Event2>()

    /**
     * Set once the stored infos are loaded.
     */
    var isInitComplete = false
        private set

    private var delta: LandscapeInfoCollectionDelta? = null

    private val onInfoChange = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            val infoDelta = (value as Event).data as LandscapeInfoDelta
            requestDelta().map.getOrPut(infoDelta.info.id) { ArrayList() }.add(infoDelta)
            apply()
        }
    }

    @JvmStatic
    fun get(id: String): LandscapeInfo? = synchronized(map) { map[id] }

    @JvmStatic
    fun has(id: String): Boolean = synchronized(map) { map.containsKey(id) }

    /**
     * Adds the info, or replaces the one with the same id.
     */
    @JvmStatic
    fun put(info: LandscapeInfo) {
        val old = synchronized(map) { map.put(info.id, info) }
        if (old === info) return
        old?.onChange?.removeListener(onInfoChange)
        info.onChange.addListener(onInfoChange)
        requestDelta().map.getOrPut(info.id) { ArrayList() }
    }

    @JvmStatic
    fun initComplete() {
        isInitComplete = true
    }

    /**
     * Dispatches the changes gathered since the last call.
     */
    @JvmStatic
    fun apply() {
        val delta = delta ?: return
        this.delta = null
        onChange.dispatch(DeltaEvent(Event2.CHANGE, delta))
    }

    private fun requestDelta(): LandscapeInfoCollectionDelta {
        var result = delta
        if (result == null) {
            result = LandscapeInfoCollectionDelta()
            delta = result
        }
        return result
    }
}
