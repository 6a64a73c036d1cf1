package app.buffer

/**
 * A direction given by two angles in radians: azimuth around the vertical axis and elevation
 * above the horizon.
 */
class ControlPoint(var azimuth: Float, var elevation: Float)
