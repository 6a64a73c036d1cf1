package app.debug

import app.observable.LandscapeContext

/**
 * The debug hook on a landscape context's sky that the wallpaper view keeps for its landscape.
 */
class SkyDebugger(private val context: LandscapeContext)
