package maps

/**
 * What a new marker shows and where: an icon resource or bitmap, an optional title.
 */
interface IMarkerOptions {
    val position: LatLng2
    val iconResId: Int
    val icon: Any?
    val title: String?
}
