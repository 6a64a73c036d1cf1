package yo.lib.mp.gl.landscape.core

import app.observable.LandscapeContext
import photo.PhotoLandscapeLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The load task for a landscape id: a native landscape is built from its class, any other id (a
 * photo landscape's file, content or server uri) is a photo landscape.
 */
object LandscapeLoadTaskFactory {
    @JvmStatic
    fun create(context: LandscapeContext, landscapeId: String): LandscapeLoadTask {
        if (!LandscapeInfo.isNative(landscapeId)) return PhotoLandscapeLoadTask(context, landscapeId)
        return LandscapeClassLoadTask(context, landscapeId)
    }
}
