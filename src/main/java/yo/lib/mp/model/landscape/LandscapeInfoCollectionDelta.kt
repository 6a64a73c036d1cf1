package yo.lib.mp.model.landscape

/**
 * Changes of the [LandscapeInfoCollection], by landscape id; an added info has an empty list.
 */
class LandscapeInfoCollectionDelta {
    @JvmField
    val map = LinkedHashMap<String, MutableList<LandscapeInfoDelta>>()

    override fun toString(): String {
        return map.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    }
}
