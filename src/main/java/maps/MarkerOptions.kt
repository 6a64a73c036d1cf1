package maps

/**
 * A marker drawn from an icon resource at a position.
 */
class MarkerOptions(
    override val iconResId: Int,
    override val position: LatLng2,
    val alpha: Float,
) : IMarkerOptions {
    override val icon: Any? = null
    override val title: String? = null
}
