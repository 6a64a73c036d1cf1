package yo.lib.mp.model.location

/**
 * Location ids are geoname ids; the normalized form carries the "gn:" prefix, e.g. "gn:2640729".
 */
object LocationId {
    const val PREFIX = "gn:"

    /**
     * Adds the "gn:" prefix where it is missing; ids that start with "#" (like "#home") stay as they are.
     */
    @JvmStatic
    fun normalizeId(id: String): String {
        if (id.startsWith(PREFIX) || id.startsWith("#")) return id
        return PREFIX + id
    }

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? {
        if (id == null) return null
        return normalizeId(id)
    }

    @JvmStatic
    fun normalizeIdNotNull(id: String?): String {
        requireNotNull(id) { "id is null" }
        return normalizeId(id)
    }

    /**
     * Removes the "gn:" prefix, "gn:2640729" gives "2640729".
     */
    @JvmStatic
    fun stripGn(id: String): String {
        return if (id.startsWith(PREFIX)) id.substring(PREFIX.length) else id
    }

    @JvmStatic
    fun stripGnOrNull(id: String?): String? {
        if (id == null) return null
        return stripGn(id)
    }
}
