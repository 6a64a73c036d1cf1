package app.main

import remote.RemoteController
import rs.lib.mp.event.EventListener

/**
 * Placeholder listener. It ignores every remote event.
 */
class EmptyRemoteEventListener : EventListener<RemoteController.Event> {
  override fun onEvent(value: RemoteController.Event?) {}
}
