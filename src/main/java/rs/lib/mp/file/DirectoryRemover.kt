/*
 * Deletes a directory tree depth-first, because a directory can only be deleted once it is empty.
 */
package rs.lib.mp.file

object DirectoryRemover {
    @JvmStatic
    fun deleteRecursively(directory: LocalDirectory): Boolean {
        if (directory.exists()) {
            val files = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    if (file.isDirectory()) {
                        deleteRecursively(file)
                    } else {
                        file.delete()
                    }
                }
            }
        }
        // Also reached when the entry doesn't exist, and then delete returns false.
        return directory.delete()
    }

}
