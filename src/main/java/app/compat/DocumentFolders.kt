package app.compat

import androidx.documentfile.provider.DocumentFile

/**
 * Folder helpers for documents of the storage access framework.
 */
object DocumentFolders {
    /**
     * The child folder of that name, created when it is missing; null when the parent is null or
     * the folder cannot be made.
     */
    @JvmStatic
    fun createChildDir(parent: DocumentFile?, name: String): DocumentFile? {
        if (parent == null) return null
        val existing = parent.findFile(name)
        if (existing != null && existing.isDirectory) return existing
        return parent.createDirectory(name)
    }

    @JvmStatic
    fun findFile(dir: DocumentFile, name: String): DocumentFile? = dir.findFile(name)
}
