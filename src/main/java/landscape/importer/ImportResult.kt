package landscape.importer

/**
 * What an import from a folder found: landscapes the user made (they go to the MY folder) and
 * landscapes imported from others (the IMPORTED folder).
 */
class ImportResult(private val foundMy: Boolean, private val foundImported: Boolean) {
    fun hasAuthorLandscapes(): Boolean = foundMy

    fun hasRecentLandscapes(): Boolean = foundImported
}
