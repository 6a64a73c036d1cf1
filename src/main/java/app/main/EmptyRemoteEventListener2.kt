package app.main

import remote.RemoteController
import rs.lib.mp.event.EventListener

/**
 * A second no-op remote listener that ignores every event.
 */
class EmptyRemoteEventListener2 : EventListener<RemoteController.Event> {
  override fun onEvent(value: RemoteController.Event?) {}
}
