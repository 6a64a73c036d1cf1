package eraser

import app.core.AppHolder
import hg.LandscapeStorage
import photo.LandscapeFileStorage

/**
 * Names taken in the app's own landscape folder (where landscapes are saved before the app's
 * services are ready).
 */
class AppFolderNameChecker : LandscapeNameChecker {
    private val storage = LandscapeStorage(AppHolder.context)

    override fun isTaken(name: String): Boolean {
        return storage.getFile(name + LandscapeFileStorage.EXTENSION, 1).exists()
    }
}
