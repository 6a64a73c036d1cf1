package app.data.store

/**
 * A row of location: a location info's JSON under its location id.
 */
data class LocationRow(val id: String, val json: String)
