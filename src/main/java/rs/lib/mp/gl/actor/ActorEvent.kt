package rs.lib.mp.gl.actor

import rs.lib.mp.event.Event2

/**
 * An event about one actor, such as its disposal or a script's end.
 */
open class ActorEvent(type: String, @JvmField val actor: Actor) : Event2(type)

typealias Actor2dEvent = ActorEvent
