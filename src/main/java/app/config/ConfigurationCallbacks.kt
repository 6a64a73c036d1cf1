package app.config

/**
 * A configuration screen's answers to its layout mode and size changing.
 */
interface ConfigurationCallbacks {
    fun onLayoutChanged(mode: Int)
    fun onSizeChanged(width: Int, height: Int)
}
