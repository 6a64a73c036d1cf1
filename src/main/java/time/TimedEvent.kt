package time

/**
 * A named event of a day's [Timeline], at a local hour of the day (0 to 24).
 */
class TimedEvent(@JvmField val hour: Float, @JvmField val name: String)
