package geo

/**
 * A point on the Earth, degrees; north and east are positive.
 */
data class EarthPosition(val latitude: Float, val longitude: Float)
