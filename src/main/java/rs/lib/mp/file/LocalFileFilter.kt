package rs.lib.mp.file

/**
 * Chooses which children [LocalDirectory.listFiles] returns.
 */
interface LocalFileFilter {
    fun accept(file: LocalDirectory): Boolean
}
