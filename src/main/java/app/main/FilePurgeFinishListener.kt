/*
 * Logs a fixed info message through Logger for each event, ignoring the event's content.
 */
package app.main

import app.core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class FilePurgeFinishListener : EventListener<Event> {
  override fun onEvent(value: Event) {
    Logger.info("FilePurgeManager.runningFileTasks.finish")
  }
}
