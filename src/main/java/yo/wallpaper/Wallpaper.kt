package yo.wallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.graphics.math.SoundManager
import app.observable.LandscapeContext
import app.core.TimeUtils
import app.prompt.Log2
import app.wallpaper.model.WallpaperModel
import app.wallpaper.preload.WallpaperController
import app.wallpaper.preload.WallpaperPreloadTask
import app.wallpaper.view.ClassicWallpaperViewController
import app.wallpaper.view.PhoneWallpaperViewController
import app.wallpaper.view.WallpaperLandscapeView
import app.wallpaper2.GlEventQueue
import app.wallpaper2.GlWallpaperService
import render.AndroidRenderer
import rs.lib.mp.event.EventListener
import settings.AppSettings.DeviceType
import waitscreen.WaitScreenController

/**
 * The live wallpaper: each engine shows the home location's landscape on the wallpaper surface,
 * drawn by the app's GL renderer on the surface view's thread.
 */
class Wallpaper : GlWallpaperService() {
    override fun onCreateEngine(): WallpaperService.Engine {
        return WallpaperEngine()
    }

    inner class WallpaperEngine : GlEngine() {
        lateinit var renderer: AndroidRenderer

        /**
         * The GL thread's controller; it exists once the surface has been created.
         */
        val eventQueue: GlEventQueue
            get() = renderer.threadController as GlEventQueue
        lateinit var glModel: WallpaperModel
        lateinit var landscapeContext: LandscapeContext
        lateinit var waitScreenController: WaitScreenController

        /**
         * The view on the stage, made by initScene(): the phone layout on phones, the classic one
         * elsewhere.
         */
        lateinit var view: WallpaperLandscapeView
        lateinit var controller: WallpaperController
        val soundManager = SoundManager("sound")
        private var preloadTask: WallpaperPreloadTask? = null

        var isDestroyed = false
            private set

        /**
         * An engine is paused until it is first shown.
         */
        var isPaused = true
            private set
        var isStageInitialized = false
            private set
        var isLandscapeLoaded = false
            private set

        /**
         * The home screen's scroll position, 0 at the left page and 1 at the right one.
         */
        var xOffset = 0f
            private set

        /**
         * The weather updates itself only while the wallpaper is shown.
         */
        var autoUpdate = false
            private set

        private val surfaceCreatedListener = EventListener<Any?> {
            preloadTask?.onGLSurfaceCreated()
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            Log2.info("Wallpaper.onCreate(), isPreview=$isPreview")
            setEglContextVersion(2)
            renderer = AndroidRenderer("wallpaper", glSurfaceView, AndroidStageFactory())
            renderer.onGlSurfaceCreated.add(surfaceCreatedListener)
            setRenderer(renderer)
            setPreserveContext(true)
            controller = WallpaperController(this)
            val task = WallpaperPreloadTask(this)
            preloadTask = task
            task.start()
        }

        /**
         * Builds the scene on the GL thread once the host model is ready and the surface exists:
         * the location model (it lives on the GL thread), the landscape context, the wait screen and
         * the wallpaper view.
         */
        fun initScene() {
            val stage = renderer.stage
            glModel = WallpaperModel("wallpaper")
            landscapeContext = LandscapeContext(renderer, glModel.momentModel, soundManager)
            val waitScreenController = WaitScreenController(renderer)
            waitScreenController.debugName = "WaitScreenController.Wallpaper"
            this.waitScreenController = waitScreenController
            view = if (DeviceType.isPhone()) PhoneWallpaperViewController(this) else ClassicWallpaperViewController(this)
            stage.addChild(view)
            val waitScreen = waitScreenController.screen
            stage.addChild(waitScreen)
            waitScreen.isVisible = true
            controller.createRenderHelper()
            isStageInitialized = true
        }

        /**
         * Puts the preloaded landscape on the view; called when the preload queue has finished.
         */
        fun loadLandscape() {
            val landscape = checkNotNull(preloadTask).landscape ?: return
            view.initLandscape(landscape)
            isLandscapeLoaded = true
            postToGl(WallpaperOffsetAction(this))
        }

        /**
         * Called once the host model is ready: from then on visibility and scrolling reach the
         * renderer and the weather.
         */
        fun registerListeners() {
            postToGl(WallpaperAutoUpdateAction(this))
        }

        /**
         * A wallpaper can't ask for a permission; without it the location is found from the
         * network, so this only logs the state.
         */
        fun checkLocationPermission() {
            Log2.info("Wallpaper.checkLocationPermission(), isPreview=$isPreview")
        }

        override fun onShown() {
            setPaused(false)
        }

        override fun onHidden() {
            setPaused(true)
        }

        private fun setPaused(paused: Boolean) {
            if (isPaused == paused) return
            isPaused = paused
            autoUpdate = !paused
            postToGl(WallpaperPauseAction(this, paused))
            postToGl(WallpaperAutoUpdateAction(this))
            // The controller's volume and landscape updates run on the background thread.
            TimeUtils.getBackgroundThread().post {
                if (paused) controller.onPause() else controller.onResume()
            }
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int
        ) {
            if (this.xOffset == xOffset) return
            this.xOffset = xOffset
            postToGl(WallpaperOffsetAction(this))
        }

        /**
         * Runs the action on the GL thread; before the surface exists there is nothing to apply it to.
         */
        private fun postToGl(action: () -> Unit) {
            if (renderer.isAlive()) eventQueue.post(action)
        }

        override fun onDestroy() {
            Log2.info("Wallpaper.onDestroy(), isPreview=$isPreview")
            isDestroyed = true
            preloadTask?.let { if (it.isRunning) it.cancel() }
            preloadTask = null
            controller.dispose()
            renderer.onGlSurfaceCreated.remove(surfaceCreatedListener)
            if (isStageInitialized && renderer.isAlive()) {
                eventQueue.post {
                    view.dispose()
                    waitScreenController.dispose()
                    landscapeContext.dispose()
                    glModel.dispose()
                }
            }
            soundManager.release()
            super.onDestroy()
            renderer.dispose()
        }
    }
}
