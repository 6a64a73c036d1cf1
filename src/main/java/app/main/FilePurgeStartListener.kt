/*
 * Logs a fixed info message through Log2 for each event, ignoring the event's content.
 */
package app.main

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.prompt.Log2

class FilePurgeStartListener : EventListener<Event> {
  override fun onEvent(value: Event) {
    Log2.info("FilePurgeManager.runningFileTasks.start")
  }
}
