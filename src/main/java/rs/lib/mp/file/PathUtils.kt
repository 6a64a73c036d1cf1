/*
 * Pure string helpers that split slash or backslash separated paths into a parent, a file name, a
 * base name and an extension. Most of them cut everything from the first "?" before searching, so
 * URL query strings are ignored. getLastSegment is the exception and splits on "/" only. Each
 * returns null for a null path.
 */
package rs.lib.mp.file

object PathUtils {

    @JvmStatic
    fun getExtension(path: String?): String? {
        if (path == null) {
            return null
        }

        val fileName = getFileName(path) ?: return null
        val dotIndex = fileName.lastIndexOf(".")
        if (dotIndex != -1) {
            return fileName.substring(dotIndex + 1)
        }
        return null
    }

    @JvmStatic
    fun getLastSegment(path: String?): String? {
        if (path == null) return null
        val lastSlashIndex = path.lastIndexOf("/")
        return if (lastSlashIndex != -1) path.substring(lastSlashIndex + 1) else path
    }

    @JvmStatic
    fun getParentPath(path: String?): String? {
        if (path == null) return null

        val queryIndex = path.indexOf("?")
        val cleanPath = if(queryIndex != -1) path.substring(0, queryIndex) else path

        val lastSeparator = maxOf(cleanPath.lastIndexOf("/"), cleanPath.lastIndexOf("\\"))
        // a trailing separator is skipped
        val lastSlashIndex = if(lastSeparator != -1 && lastSeparator == cleanPath.length-1) {
            // For "a/b/" the separator is at index 3, the search runs again on "a/b" and finds
            // index 1, so the parent is "a".
            val cleanPath2 = cleanPath.substring(0, (lastSeparator))
            maxOf(cleanPath2.lastIndexOf("/"), cleanPath2.lastIndexOf("\\"))
        } else lastSeparator

        // A path with no separator, such as "file", has no parent and gives null.
        return if (lastSlashIndex != -1) cleanPath.substring(0, lastSlashIndex) else null
    }

    fun getFileName(path: String?): String? {
        if (path == null) return null

        val queryIndex = path.indexOf("?")
        val cleanPath = if(queryIndex != -1) path.substring(0, queryIndex) else path
        val lastSlashIndex = maxOf(cleanPath.lastIndexOf("/"), cleanPath.lastIndexOf("\\"))
        return if (lastSlashIndex != -1) cleanPath.substring(lastSlashIndex + 1) else cleanPath
    }

    /**
     * Drops only the last extension, so "a.b.c" gives "a.b".
     */
    fun getBaseName(path: String?): String? {
        if (path == null) return null
        val fileName = getFileName(path) ?: return null
        val dotIndex = fileName.lastIndexOf(".")
        return if (dotIndex != -1) fileName.substring(0, dotIndex) else fileName
    }
}
