package yo.lib.mp.model

import yo.lib.mp.model.options.GeneralOptions

/**
 * Where the app keeps its files on shared storage.
 */
object Disk {
    private const val DEFAULT_FOLDER = "yo.app"

    /**
     * The app's folder, relative to a storage root: the one chosen in the options, else the default.
     */
    @JvmStatic
    fun getStoragePath(): String = GeneralOptions.storageYoWindowFolder ?: DEFAULT_FOLDER
}
