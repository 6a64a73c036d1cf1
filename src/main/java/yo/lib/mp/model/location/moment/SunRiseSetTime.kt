package yo.lib.mp.model.location.moment

/**
 * Sunrise and sunset of a day, GMT; 0 when the sun does not rise or set that day.
 */
class SunRiseSetTime {
    @JvmField
    var sunrise = 0L
    @JvmField
    var sunset = 0L
}
