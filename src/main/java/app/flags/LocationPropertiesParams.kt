package app.flags

/**
 * What the location properties screen opens on: the location, and whether it is opened as the
 * home location.
 */
class LocationPropertiesParams(val locationId: String, val isHome: Boolean)
