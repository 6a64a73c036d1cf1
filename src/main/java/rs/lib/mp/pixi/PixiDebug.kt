package rs.lib.mp.pixi

/**
 * Debug switches of the display engine.
 */
object PixiDebug {
    /**
     * Logs texture loads and uploads.
     */
    const val VERBOSE = false
}
