/*
 * Wraps a path string as a file or directory handle, and each operation delegates to a
 * java.io.File built from that path on first use. Listing wraps each child's absolute path in a
 * new instance, so DirectoryRemover can walk a tree through this type alone.
 */
package rs.lib.mp.file

import java.io.File
import java.io.FileFilter

/**
 * A file or directory addressed by its absolute path, backed by a lazily created [File]
 */
class LocalDirectory(val absolutePath: String) {
    /**
     * Built once on first access, after which every method reuses it.
     */
    val native by lazy { File(absolutePath) }

    /**
     * For example, ("/data/cache", "a.png") gives /data/cache/a.png with the / separator.
     */
    constructor(parent: String, name: String) : this(parent + File.separator + name)

    companion object {
        val separator: String
            get() {
                return File.separator
            }
    }

    val name: String
        get() {
            return native.name
        }

    fun delete(): Boolean {
        return native.delete()
    }

    fun exists(): Boolean {
        return native.exists()
    }

    fun isDirectory(): Boolean {
        return native.isDirectory()
    }

    fun lastModified(): Long {
        return native.lastModified()
    }

    fun listFiles(): Array<LocalDirectory>? {
        return listFiles(AllFilesFilter())
    }

    /**
     * The filter sees a wrapper for each candidate. When File.listFiles returns null, because the
     * path isn't a directory or an I/O error occurred, this returns null. An empty directory gives
     * an empty array.
     */
    fun listFiles(filter: LocalFileFilter): Array<LocalDirectory>? {
        val files = native.listFiles(object : FileFilter {
            override fun accept(file: File): Boolean {
                return filter.accept(LocalDirectory(file.absolutePath))
            }
        })
        val list: ArrayList<LocalDirectory>
        if (files != null) {
            list = ArrayList(files.size)
            for (file in files) {
                if (file != null) {
                    list.add(LocalDirectory(file.absolutePath))
                }
            }
        } else {
            return null
        }
        return list.toTypedArray()
    }

    fun mkdirs(): Boolean {
        return native.mkdirs()
    }

    fun renameTo(dest: LocalDirectory): Boolean {
        return native.renameTo(dest.native)
    }

    override fun toString(): String {
        return absolutePath
    }
}
