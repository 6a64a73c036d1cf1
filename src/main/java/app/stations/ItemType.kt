package app.stations

/**
 * Row kinds of the weather provider and station lists; the ordinal is the adapter's view type.
 */
enum class ItemType {
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_LOADING,
    TYPE_ERROR,
    TYPE_HEADER,
    TYPE_ADD_CUSTOM_WEATHER_STATION
}
