package app.compat

import androidx.documentfile.provider.DocumentFile

/**
 * Lookups in a storage-access (DocumentFile) directory tree.
 */
object DocumentCompat {
    /**
     * The child directory with that name, or null when there is none or it is a file.
     */
    @JvmStatic
    fun findDirectory(parent: DocumentFile, name: String): DocumentFile? =
        parent.findFile(name)?.takeIf { it.isDirectory }

    /**
     * The files directly in dir whose names end with "." and the extension.
     */
    @JvmStatic
    fun listFilesWithExtension(dir: DocumentFile, extension: String): List<DocumentFile> =
        dir.listFiles().filter { it.isFile && it.name?.endsWith(".$extension") == true }

    @JvmStatic
    fun findFile(dir: DocumentFile, name: String?): DocumentFile? = name?.let { dir.findFile(it) }
}
