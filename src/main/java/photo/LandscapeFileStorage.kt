package photo

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Names of the files authored landscapes are kept in: "<name>.yla".
 */
object LandscapeFileStorage {
    const val EXTENSION = ".yla"

    /**
     * The file name of a landscape id that names a landscape file ("file://.../x.yla"), else null.
     */
    @JvmStatic
    fun fileNameForId(id: String): String? {
        if (!id.startsWith("file://") || !id.endsWith(EXTENSION)) return null
        return id.substringAfterLast('/')
    }

    /**
     * A file name made of the landscape's name, with the characters a file name can't hold
     * replaced.
     */
    @JvmStatic
    fun fileNameForLandscape(info: LandscapeInfo): String {
        val name = info.manifest.name?.takeIf { it.isNotBlank() } ?: info.id.substringAfterLast('/')
        return fileNameForName(name)
    }

    /**
     * The file name of a landscape named [name], with the characters a file name can't hold
     * replaced.
     */
    @JvmStatic
    fun fileNameForName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|]"), "_") + EXTENSION
}
