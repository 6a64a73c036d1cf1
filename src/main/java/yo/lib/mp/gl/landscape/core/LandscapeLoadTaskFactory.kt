package yo.lib.mp.gl.landscape.core

import app.observable.LandscapeContext

/**
 * The load task for a landscape id.
 */
object LandscapeLoadTaskFactory {
    @JvmStatic
    fun create(context: LandscapeContext, landscapeId: String): LandscapeLoadTask {
        return LandscapeClassLoadTask(context, landscapeId)
    }
}
