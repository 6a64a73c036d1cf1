/*
 * Each property reads or writes the owner map's SDK UiSettings on every access, so it works only
 * once YoGoogleMap has assigned its map.
 */
package yo.host.map

import maps.UiSettings

class YoGoogleMapUiSettings internal constructor(private val owner: YoGoogleMap) : UiSettings {
    override var rotateGesturesEnabled: Boolean
        get() = owner.map.uiSettings.isRotateGesturesEnabled
        set(value) {
            owner.map.uiSettings.isRotateGesturesEnabled = value
        }

    override var zoomControlsEnabled: Boolean
        get() = owner.map.uiSettings.isZoomControlsEnabled
        set(value) {
            owner.map.uiSettings.isZoomControlsEnabled = value
        }
}
