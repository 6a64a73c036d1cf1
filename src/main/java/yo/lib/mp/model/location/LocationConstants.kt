package yo.lib.mp.model.location

/**
 * Facts about countries, keyed by the country's geoname id (the first segment of a location path).
 */
object LocationConstants {
    @JvmField
    val geonameIdToCountryCode: Map<String, String> = mapOf(
        "6252001" to "us", "6251999" to "ca", "2017370" to "ru", "690791" to "ua", "630336" to "by",
        "1522867" to "kz", "2635167" to "gb", "3175395" to "it", "3017382" to "fr", "2921044" to "de",
        "2510769" to "es", "798544" to "pl", "2750405" to "nl", "2802361" to "be", "2661886" to "se",
        "3144096" to "no", "660013" to "fi", "2623032" to "dk", "2782113" to "at", "2658434" to "ch",
        "3077311" to "cz", "2963597" to "ie", "2264397" to "pt", "1861060" to "jp", "1814991" to "cn",
        "2077456" to "au", "3469034" to "br", "1269750" to "in", "3562981" to "cu",
    )

    /**
     * The European countries the radar of the weather provider covers.
     */
    private val EUROPEAN_RADAR_COUNTRIES = setOf(
        "gb", "it", "fr", "de", "es", "pl", "nl", "be", "se", "no", "fi", "dk", "at", "ch", "cz", "ie", "pt",
    )

    @JvmStatic
    fun isForecaEuropeanRadarCountry(countryId: String): Boolean {
        return geonameIdToCountryCode[LocationId.stripGn(countryId)] in EUROPEAN_RADAR_COUNTRIES
    }

    @JvmStatic
    fun isForecaRadarCountry(countryId: String): Boolean = isForecaEuropeanRadarCountry(countryId)
}
