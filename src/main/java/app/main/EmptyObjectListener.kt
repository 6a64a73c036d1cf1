/*
 * Event listener that accepts any value and ignores every event.
 */
package app.main

import rs.lib.mp.event.EventListener

class EmptyObjectListener : EventListener<Any> {
  override fun onEvent(value: Any) {}
}
