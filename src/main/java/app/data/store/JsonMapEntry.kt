package app.data.store

/**
 * A row of json_map: a JSON text under its id.
 */
data class JsonMapEntry(val id: String, val json: String)
