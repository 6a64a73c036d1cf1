package app.stations

/**
 * A weather provider entry: its id ("" for the default provider), title and summary line.
 */
class ProviderInfo {
    var id: String = ""
    var title: String = ""
    var summary: String? = null
}
