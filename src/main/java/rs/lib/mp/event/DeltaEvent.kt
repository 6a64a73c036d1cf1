package rs.lib.mp.event

/**
 * Change event whose data is the delta that describes what changed.
 */
open class DeltaEvent(type: String?, delta: Any?) : Event(type, delta) {
    val delta: Any?
        get() = data
}
