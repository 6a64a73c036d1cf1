package app.main

import android.net.Uri
import app.core.Logger
import landscape.importer.LandscapeImportTask
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import app.prompt.SystemContext

/**
 * Builds an import task that, once done, opens and selects the imported landscape.
 */
class LandscapeImportTaskFactory(
  private val uri: Uri,
  private val fragment: MainFragment
) : TaskBuilder {
  override fun build(): Task2 {
    val task = LandscapeImportTask(uri.toString())
    task.onFinishSignal.add(object : EventListener<Event2> {
      override fun onEvent(value: Event2) {
        val landscapeId = task.result
        // A null id means the import failed. Nothing is opened, and the user is told.
        if (landscapeId == null) {
          Logger.severe("landscape import error")
          showError()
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
        // The landscape shown now, which a file that holds no landscape leaves in place.
        val shownId = fragment.appWindow.glView.landscapeHost.landscape.getInfo()?.id
        // The window opens it on its landscape host, through the wait screen.
        val openTask = fragment.appWindow.loadLandscape(landscapeId, false)
        fragment.landscapeLoadTask = openTask
        openTask.onFinishSignal.addOnce {
          if (openTask.isCancelled || fragment.isDisposed()) return@addOnce
          // One that fails to open gives way to the landscape shown before, and the user is told.
          if (openTask.error != null) {
            shownId?.let { fragment.appWindow.loadLandscape(it, false) }
            showError()
            return@addOnce
          }
          // Select the imported landscape on the main thread
          SystemContext.getInstance().taskRunner.postAction {
            // The fragment may be disposed by the time the posted action runs.
            if (fragment.isDisposed()) {
              return@postAction
            }
            fragment.appWindow.glModel.location.mainSelectLandscape(landscapeId)
          }
        }
      }
    })
    return task
  }

  private fun showError() {
    SystemContext.getInstance().taskRunner.postAction { if (!fragment.isDisposed()) fragment.showLandscapeLoadError() }
  }
}
