package app.forecast

/**
 * What the radar's request jobs see of the app while they run on worker threads.
 */
internal object JobContext {
    /** Bound, in every job, to the settings value that was current when the jobs were set up. */
    val threadLocal = ThreadLocal<Any?>()
}
