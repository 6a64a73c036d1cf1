package rs.lib.mp.file

/**
 * Accepts every child, so [LocalDirectory.listFiles] lists them all.
 */
class AllFilesFilter : LocalFileFilter {
    override fun accept(file: LocalDirectory): Boolean = true
}
