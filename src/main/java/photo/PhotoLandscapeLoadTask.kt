/*
 * Loads a photo landscape for a stage and must be constructed on the stage's thread. doInit
 * creates a PhotoLandscape, starts it with a built info whose default view wants sky at 1024 by
 * 768 scaled by density, and adds its preload task. A cancelled load disposes the landscape in
 * doFinish.
 */
package photo

import app.observable.LandscapeContext
import rs.lib.mp.task.TaskEvent
import settings.AppSettings
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class PhotoLandscapeLoadTask(context: LandscapeContext, private val url: String) : LandscapeLoadTask(context, url.toString()) {
    init {
        context.getStage().threadController.checkThread()
        name = "PhotoLandscapeLoadTask, uri:$url"
    }
    private fun buildInfo(): LandscapeInfo {
        val density = AppSettings.getDensity()
        val info = LandscapeInfo(url.toString())
        val manifest = LandscapeManifest()
        val view = manifest.defaultView
        view.wantSky = true
        // For example, a density of 2 gives 2048 by 1536.
        view.width = (1024 * density).toInt()
        view.height = (768 * density).toInt()
        info.manifest = manifest
        return info
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        val x = PhotoLandscape(url)
        x.start(context, buildInfo())
        val pt = x.createPreloadTask()
        pt.progressable = false
        add(pt, false)
        landscape = x
    }
}
