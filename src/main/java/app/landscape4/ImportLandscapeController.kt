/*
 * Imports landscapes from a URI and reports progress and results only through the lateinit
 * callbacks, which the host must assign first. There are two paths. importLandscape restores one
 * landscape, but detours through the storage permission wizard when AppServices is ready and the
 * storage lacks its directory. In that case the URI waits in pendingUri, survives through the
 * Bundle2 save/restore methods, and resumes when onActivityResult gets code 1.
 * importLandscapesFromUri runs a bulk import guarded by the running flag and importTask, then
 * updates categories and shows a toast; onImportCancel detaches and cancels that task.
 */
package app.landscape4

import app.core.Logger
import app.debug2.Localizer
import app.services.AppServices
import app.util.Bundle2
import app.util.GeoUtils
import common.ActivityRequest
import common.ErrorMessage
import common.Options2
import landscape.importer.ImportResult
import landscape.importer.ImportTaskFactory
import rs.lib.mp.event.Event2
import rs.lib.mp.task.Task

class ImportLandscapeController {
    /**
     * Each callback is lateinit, so invoking one before the host assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onProgressViewStateChanged: (Options2) -> Unit
    lateinit var onShowStoragePermissionWizard: () -> Unit
    lateinit var onLandscapeImported: (rt: String, landscapeId: String) -> Unit
    lateinit var onShowToast: (ErrorMessage) -> Unit
    lateinit var onLandscapeCategoryUpdated: (landscapeCategory: String) -> Unit

    /**
     * URI held while the permission wizard is shown; read back by onActivityResult for code 1 and
     * kept across instance-state saves.
     */
    private var pendingUri: String? = null
    /**
     * Bulk-import task in flight, or null; importLandscapesFromUri checks it is null before
     * starting another.
     */
    private var importTask: Task<ImportResult>? = null
    private var running: Boolean = false

    /**
     * Starts restore landscape from the URI given.
     */
    private fun restoreLandscape(uriString: String) {
        GeoUtils.flushWorker()
        // The same task is passed as both task and resultTask, so the listener detaches from, and
        // reads the result of, the task it is listening to.
        val task = ImportTaskFactory.createLandscapeImportTask(uriString)
        val listener = RestoreLandscapeListener(task, this, task)
        task.onFinishSignal.add(listener)
        task.start()
    }

    fun importLandscape(uriString: String) {
        GeoUtils.flushWorker()
        Logger.log("ImportLandscapeController", "import landscape $uriString")
        val storage = AppServices.landscapeStorage
        // When AppServices is not ready the directory check is skipped and the restore starts at
        // once.
        if (AppServices.ready && !storage.hasYoWindowDir()) {
            pendingUri = uriString
            // The storage folder is forgotten before the wizard is shown, so the user picks it
            // again; the restore then resumes from onActivityResult code 1.
            storage.forgetStorageFolder()
            onShowStoragePermissionWizard()
            return
        }
        onProgressViewStateChanged(Options2.enabled)
        restoreLandscape(uriString)
    }

    fun onRestoreInstanceState(state: Bundle2) {
        Logger.log("ImportLandscapeController", "onRestoreInstanceState")
        pendingUri = state.getString(IMPORTED_LANDSCAPE_URI)
    }

    fun onSaveInstanceState(outState: Bundle2) {
        Logger.log("ImportLandscapeController", "onSaveInstanceState")
        val uri = pendingUri
        // The key is written only when a URI is pending, otherwise the bundle is left untouched.
        if (uri != null) {
            outState.putString(IMPORTED_LANDSCAPE_URI, uri)
        }
    }

    fun isRunning(): Boolean {
        GeoUtils.flushWorker()
        return running
    }

    fun onImportCancel() {
        Logger.log("ImportLandscapeController", "onImportCancel")
        onProgressViewStateChanged(Options2(false))
        importTask?.let {
            // Listeners are removed before cancel, so onImportFinished never runs for a cancelled
            // task: no category update and no toast.
            it.onFinishSignal.removeAll()
            it.cancel()
            importTask = null
        }
        setRunning(false)
    }

    fun onActivityResult(result: ActivityRequest) {
        GeoUtils.flushWorker()
        // Results whose flags are not 10 are ignored; the label is required even for code 1, where
        // it is not used.
        if (result.flags != 10) return
        val code: Int = result.code
        val label = result.label ?: throw IllegalStateException("Required value was null.")
        // Code 2 treats the label as a URI for a bulk import, code 1 resumes the pending restore,
        // and any other code throws.
        when (code) {
            2 -> importLandscapesFromUri(label)
            1 -> {
                val uri = pendingUri ?: throw IllegalStateException("Required value was null.")
                restoreLandscape(uri)
            }
            else -> throw IllegalStateException("Unexpected request code $code")
        }
    }

    fun importLandscapesFromUri(uriString: String) {
        Logger.log("ImportLandscapeController", "importLandscapesFromUri: $:")
        GeoUtils.flushWorker()
        // A second request while one is running is logged and dropped, not queued.
        if (isRunning()) {
            Logger.log("ImportLandscapeController", "importLandscapesFromUri: already running")
            return
        }
        check(importTask == null)
        check(!isRunning())
        setRunning(true)
        onProgressViewStateChanged(
            Options2(
                true,
                Localizer.translate("Please wait..."),
                true
            )
        )
        val task = ImportTaskFactory.createImportTask(uriString)

        /**
         * Cleanup and show result after import task is finished.
         */
        fun onImportFinished() {
            // running and importTask are cleared before any callback fires, so a callback may
            // start a new import without tripping the checks.
            setRunning(false)
            val rt = task.result
            importTask = null

            onProgressViewStateChanged(Options2(false))

            // Example: a result with author and recent landscapes gives two category updates, then
            // "Your landscapes restored"; a result with neither gives only "No landscapes found".
            if (rt.hasAuthorLandscapes()) {
                onLandscapeCategoryUpdated("author")
            }
            if (rt.hasRecentLandscapes()) {
                onLandscapeCategoryUpdated("recent")
            }

            if (!rt.hasAuthorLandscapes() && !rt.hasRecentLandscapes()) {
                onShowToast(
                    ErrorMessage(
                        Localizer.translate("No landscapes found"),
                        true
                    )
                )
                return
            }

            onShowToast(
                ErrorMessage(
                    Localizer.translate("Your landscapes restored"),
                    true
                )
            )
        }

        task.onFinishSignal.addOnceListener {
            onImportFinished()
        }
        task.start()
        // Kept so onImportCancel can detach its listener and cancel it.
        importTask = task
    }

    /**
     * Every change of running goes through here, after flushing the worker.
     */
    private fun setRunning(value: Boolean) {
        GeoUtils.flushWorker()
        running = value
    }

    companion object {
        const val IMPORTED_LANDSCAPE_URI = "imported_landscape_uri"
    }

    /**
     * Restore landscape listener. If restore was successful, reports the imported landscape.
     */
    private class RestoreLandscapeListener(
        private val task: Task<String?>,
        private val controller: ImportLandscapeController,
        private val resultTask: Task<String?>,
    ) : (Event2) -> Unit {
        /**
         * Listeners are cleared first, and progress is hidden even when the result is null, in
         * which case nothing is reported; success reports the id under category "recent".
         */
        override fun invoke(e: Event2) {
            task.onFinishSignal.removeAll()
            controller.onProgressViewStateChanged.invoke(Options2.disabled)
            val landscapeId = resultTask.result ?: return
            controller.onLandscapeImported.invoke("recent", landscapeId)
        }
    }
}
