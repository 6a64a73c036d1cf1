package app.main

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import system.Log

/**
 * Logs when the file purge tasks start. The event payload is ignored.
 */
class FilePurgeStartListener : EventListener<Event> {
  override fun onEvent(value: Event?) {
    Log.info("FilePurgeManager.runningFileTasks.start")
  }
}
