package maps

/**
 * The map's gesture and control switches.
 */
interface UiSettings {
    var rotateGesturesEnabled: Boolean
    var zoomControlsEnabled: Boolean
}
