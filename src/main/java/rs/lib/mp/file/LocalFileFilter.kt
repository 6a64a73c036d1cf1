package rs.lib.mp.file

/**
 * Chooses which children [LocalDirectory.listFiles2] returns.
 */
interface LocalFileFilter {
    fun accept(file: LocalDirectory): Boolean
}
