package eraser

import app.services.AppServices
import photo.LandscapeFileStorage
import storage2.LandscapeStorage

/**
 * Names taken in the user's landscape folder of the storage they chose (where documents are
 * saved once the app's services are ready).
 */
class StorageNameChecker : LandscapeNameChecker {
    private val directory = AppServices.landscapeStorage.getOrInitDir(LandscapeStorage.DirType.MY)

    override fun isTaken(name: String): Boolean {
        return directory?.findFile(name + LandscapeFileStorage.EXTENSION) != null
    }
}
