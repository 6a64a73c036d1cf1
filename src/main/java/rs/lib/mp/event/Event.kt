package rs.lib.mp.event

/**
 * Event that carries a piece of data beside its type, e.g. the delta of a change.
 */
open class Event @JvmOverloads constructor(type: String? = null, @JvmField var data: Any? = null) : Event2(type)
