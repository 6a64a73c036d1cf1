package yo.lib.gl.ui.timeBar

/**
 * A temperature label of the time bar: the value (°C) and the x it is centred on.
 */
class TemperatureItem(val temperature: Float, val x: Float)
