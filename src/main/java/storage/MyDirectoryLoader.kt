/*
 * Supplies the landscape directory of type MY as a lazy initializer, throwing IOException instead
 * of returning null when storage cannot provide it.
 */
package storage

import androidx.documentfile.provider.DocumentFile
import app.services.AppServices
import java.io.IOException
import storage2.LandscapeStorage

object MyDirectoryLoader: () -> DocumentFile {
    override fun invoke(): DocumentFile {
        val directory = AppServices.landscapeStorage.getOrInitDir(LandscapeStorage.DirType.MY) ?: throw IOException("Unable to open my directory")
        return directory
    }
}
