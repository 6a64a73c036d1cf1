package yo.host.map

import android.graphics.Point
import com.google.android.gms.maps.model.Marker
import maps.IMarker
import maps.ScreenPoint

private const val LOG_TAG = "YoRadar::YoGoogleMap"
private const val TILE_SIZE = 256

/**
 * Wraps the marker without copying it, so visibility changes take effect on the map marker itself.
 */
private fun Marker.toIMarker(): IMarker {
    val marker = this
    return object : IMarker {

        override val id: String
            get() = marker.id

        override fun isVisible(): Boolean {
            return marker.isVisible
        }

        override fun setVisible(visible: Boolean) {
            marker.isVisible = visible
        }

        override fun showBubble() {
            marker.showInfoWindow()
        }

    }
}

/**
 * ScreenPoint and Point carry the same x and y pixel coordinates, so both conversions keep the
 * values unchanged.
 */
private fun ScreenPoint.toPoint(): Point {
    return Point(this.x, this.y)
}

private fun Point.toScreenPoint(): ScreenPoint {
    return ScreenPoint(this.x, this.y)
}
