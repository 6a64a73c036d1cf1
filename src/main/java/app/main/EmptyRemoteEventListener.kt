/*
 * Listener for remote config events, including null ones, that ignores each event.
 */
package app.main

import app.remoteconfig.RemoteConfigController
import rs.lib.mp.event.EventListener

class EmptyRemoteEventListener : EventListener<RemoteConfigController.Event?> {
  override fun onEvent(value: RemoteConfigController.Event?) {}
}
