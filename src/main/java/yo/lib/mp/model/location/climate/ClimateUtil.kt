/*
 * Translates a season id from one climate's set of seasons to another's, using a fixed two-level
 * table built on first use.
 */
package yo.lib.mp.model.location.climate

object ClimateUtil {
    @JvmField
    var MEDITERRANIAN = "mediterranian"
    private var CONTINENTAL = "continental"
    @JvmField
    var DEFAULT = CONTINENTAL

    /**
     * The outer keys are from-climates and the inner keys are to-climates, both literal strings,
     * so reassigning MEDITERRANIAN or DEFAULT does not change lookups. The
     * mediterranian-to-continental map has no autumn or naked entry.
     */
    private val reflections: HashMap<String, HashMap<String, HashMap<String, String>>> by lazy {
        val result = HashMap<String, HashMap<String, HashMap<String, String>>>()
        var fromMap = HashMap<String, HashMap<String, String>>()
        result["continental"] = fromMap
        var toMap = HashMap<String, String>()
        fromMap["mediterranian"] = toMap
        toMap[SeasonMap.SEASON_WINTER] = SeasonMap.SEASON_WINTER
        toMap[SeasonMap.SEASON_SPRING] = SeasonMap.SEASON_SPRING
        toMap[SeasonMap.SEASON_SUMMER] = SeasonMap.SEASON_SUMMER
        toMap[SeasonMap.SEASON_AUTUMN] = SeasonMap.SEASON_WINTER
        toMap[SeasonMap.SEASON_NAKED] = SeasonMap.SEASON_WINTER

        fromMap = HashMap()
        result["mediterranian"] = fromMap
        toMap = HashMap()
        fromMap["continental"] = toMap
        toMap[SeasonMap.SEASON_WINTER] = SeasonMap.SEASON_NAKED
        toMap[SeasonMap.SEASON_SPRING] = SeasonMap.SEASON_SPRING
        toMap[SeasonMap.SEASON_SUMMER] = SeasonMap.SEASON_SUMMER
        result
    }

    @JvmStatic
    fun reflectSeasonId(fromClimate: String, toClimate: String, seasonId: String): String? {
        // An unknown fromClimate fails on the !!. The same climate on both sides has no inner map
        // and throws. A season missing from the inner map returns null, for example autumn going
        // from mediterranian to continental.
        var map = reflections[fromClimate]!![toClimate]
        if (map == null) {
            throw RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate=" + toClimate + ", seasonId=" + seasonId)
        }
        return map[seasonId]
    }
}
