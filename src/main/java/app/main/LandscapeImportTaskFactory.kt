package app.main

import android.net.Uri
import app.core.Logger
import landscape.importer.LandscapeImportTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import app.prompt.SystemContext
import yo.lib.mp.gl.landscape.core.LandscapeOpenTask

/**
 * Builds an import task that, once done, opens and selects the imported landscape.
 */
class LandscapeImportTaskFactory(
  private val uri: Uri,
  private val fragment: MainFragment
) : TaskBuilder {
  override fun build(): Task2 {
    val task = LandscapeImportTask(uri.toString())
    task.onFinishSignal.add(object : EventListener<Event> {
      override fun onEvent(value: Event?) {
        val landscapeId = task.landscapeId
        // A null id means the import failed. Nothing is opened.
        if (landscapeId == null) {
          Logger.error("landscape import error")
          return
        }
        if (task.isCancelled) {
          return
        }
        if (fragment.isDisposed()) {
          return
        }
        val runningTask = fragment.landscapeLoadTask
        // A landscape load still running is cancelled so it cannot override the imported one.
        if (runningTask != null && runningTask.isRunning) {
          runningTask.cancel()
        }
        Logger.debug("MainFragment", "importing landscape finished - $landscapeId")
        val landscapeContext = fragment.app.glApp.stage.landscapeView.landscapeContext
        val openTask = LandscapeOpenTask(landscapeContext, landscapeId)
        fragment.landscapeLoadTask = openTask
        // Queued without a progress indicator.
        openTask.showProgress = false
        fragment.app.glApp.taskQueue.add(openTask, true)
        // Select the imported landscape on the main thread
        SystemContext.getInstance().mainThread.postAction {
          // The fragment may be disposed by the time the posted action runs.
          if (fragment.isDisposed()) {
            return@postAction
          }
          fragment.app.model.locationManager.mainSelectLandscape(landscapeId)
        }
      }
    })
    return task
  }
}
