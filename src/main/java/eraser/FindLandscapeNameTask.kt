/*
 * Finds the first free landscape name of the form p plus a number, counting up from the stored
 * counter. It keeps both the name and the number it used. Which checker decides that a name is
 * taken depends on whether services are ready. If no name is found, the task ends with an error.
 */
package eraser

import app.core.Logger
import rs.lib.mp.RsError
import rs.lib.mp.task.ValueTask
import app.services.AppServices
import yo.lib.mp.model.options.GeneralSettings

/**
 * Finds the first unused landscape name "p<n>" after the saved landscape counter.
 */
class FindLandscapeNameTask : ValueTask<String?>() {

    override var value: String? = null
        private set
    var counter: Long = 0
        private set

    fun getResult(): String? {
        return value
    }

    override fun doRun() {
        // With a stored counter of 7, p8 is tried first, then p9 if p8 is taken.
        val firstCounter = GeneralSettings.getSavedAuthorLandscapeCounter()
        var tryCounter = firstCounter
        try {
            val checker = createNameChecker()
            while (true) {
                val newName = "p" + (++tryCounter)
                // Reaching Long.MAX_VALUE stops the search with value still null, which leads to
                // the error below.
                if (tryCounter >= Long.MAX_VALUE) {
                    break
                }
                
                if (checker.isTaken(newName)) {
                    continue
                }
                
                value = newName
                this.counter = tryCounter
                return
            }
        } catch (exception: Exception) {
            // A failing checker is only logged here; the null result then ends the task with an
            // error.
            Logger.logException(exception)
        }

        if (getResult() == null) {
            errorFinish(RsError("FindAvailableLandscapeName", "Problem finding available name"))
        }
    }

    private fun createNameChecker(): LandscapeNameChecker {
        // Storage is checked once services are ready. Before that, AppFolderNameChecker decides which names
        // are taken.
        return if (AppServices.ready) {
            StorageNameChecker()
        } else {
            AppFolderNameChecker()
        }
    }
}
