/*
 * Runs one MoveLandscapesToPermittedStorageTask at a time and keeps the map of moved files it
 * produces. setProgressViewState must be called before migrateToStorage, because the lateinit
 * LiveData is written at start and at finish. On finish, the task's fileUris replace
 * migratedLandscapes and changedSignal is dispatched. migrationTask is non-null only while a
 * migration runs and blocks a second one.
 */
package app.landscape4

import androidx.lifecycle.MutableLiveData
import app.core.Logger
import app.util.GeoUtils
import common.Options2
import landscape.storage.MoveLandscapesToPermittedStorageTask
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

class LandscapeMigrationController {
    val changedSignal = Signal<Any>()
    private lateinit var myProgressViewState: MutableLiveData<Options2>
    /**
     * Empty until a migration finishes or the setter is called; each update replaces the whole map
     * rather than merging.
     */
    private var migratedLandscapes: Map<String, MoveLandscapesToPermittedStorageTask.MovedFile> =
        HashMap<String, MoveLandscapesToPermittedStorageTask.MovedFile>()
    private var migrationTask: MoveLandscapesToPermittedStorageTask? = null

    fun getMigratedLandscapes(): Map<String, MoveLandscapesToPermittedStorageTask.MovedFile> =
        migratedLandscapes

    fun setMigratedLandscapes(value: Map<String, MoveLandscapesToPermittedStorageTask.MovedFile>) {
        migratedLandscapes = value
    }

    fun setProgressViewState(viewState: MutableLiveData<Options2>) {
        myProgressViewState = viewState
    }

    fun migrateToStorage() {
        Logger.debug("LandscapeMigrationController", "migrateToStorage")
        if (migrationTask != null) {
            // A second call while a task is running throws IllegalStateException.
            error("myTask is NOT null")
        }
        GeoUtils.flushWorker()
        myProgressViewState.value = Options2.enabled
        val task = MoveLandscapesToPermittedStorageTask()
        val onFinished = (object : EventListener<Event2> {
            override fun onEvent(event: Event2) {
                // Results are stored and the task cleared before dispatching, so listeners see the
                // new map and may start another migration.
                myProgressViewState.value = Options2.disabled
                setMigratedLandscapes(task.fileUris)
                migrationTask = null
                changedSignal.dispatch()
            }
        })
        // Registered before start, so a finish that happens during start still reaches the
        // listener.
        task.onFinishSignal.addOnceListener(onFinished)
        migrationTask = task
        task.start()
    }

    fun cancel() {
        // Once detached, a later finish leaves migratedLandscapes, the progress view and
        // changedSignal untouched; clearing migrationTask lets migrateToStorage run again.
        migrationTask?.onFinishSignal?.removeAll()
        migrationTask = null
    }
}
