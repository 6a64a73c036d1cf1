/*
 * Runs a wallpaper engine that draws through an OpenGL view. onCreate builds the GlView, after
 * which a subclass sets the EGL version, context preservation and renderer. setRenderer also
 * starts a headless GL thread, which the view then uses for queued events, render requests and
 * pausing. Visibility changes pause or resume the view and then call the onShown and onHidden
 * hooks. onDestroy stops both threads through releaseView.
 */
package app.wallpaper2

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import render.HeadlessGlThread

abstract class GlWallpaperService: WallpaperService() {
    override fun onCreateEngine(): WallpaperService.Engine {
        // Each call creates a separate engine with its own view.
        return GlEngine()
    }

    open inner class GlEngine : WallpaperService.Engine() {
        /**
         * Set only in onCreate, so calling the protected setup methods before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var glSurfaceView: GlView
        private var rendererSet: Boolean = false

        /**
         * Call before setRenderer, because GLSurfaceView rejects a new client version once a
         * renderer is set.
         */
        protected fun setEglContextVersion(version: Int) {
            glSurfaceView.setEGLContextClientVersion(version)
        }

        protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
            glSurfaceView.setRenderer(renderer)
            // Stored on the view so that its queueEvent, requestRender, onPause and onResume also
            // reach this thread.
            glSurfaceView.headlessGlThread = HeadlessGlThread.start(glSurfaceView, renderer, fullScreen = true)
            rendererSet = true
        }

        protected fun setPreserveContext(preserve: Boolean) {
            // setPreserveEGLContextOnPause exists only from API level 11, so on older devices the
            // request is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                glSurfaceView.setPreserveEGLContextOnPause(preserve)
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            glSurfaceView = GlView(this@GlWallpaperService)
        }

        override fun onDestroy() {
            super.onDestroy()
            glSurfaceView.releaseView()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // The view has no render thread until setRenderer runs, so visibility changes are
            // ignored until then.
            if (rendererSet) {
                if (visible) {
                    // The view resumes before onShown runs, so the subclass hook sees a running
                    // view. When hiding, the view pauses before onHidden runs.
                    glSurfaceView.onResume()
                    onShown()
                }
                else {
                    glSurfaceView.onPause()
                    onHidden()
                }
            }
        }

        protected open fun onHidden() {}
        protected open fun onShown() {}

        inner class GlView(context: Context) : GLSurfaceView(context) {
            // The stand-in for the GL thread where no EGL display can be had (render.HeadlessGlThread).
            internal var headlessGlThread: HeadlessGlThread? = null

            /**
             * When headlessGlThread is null, the event goes to GLSurfaceView's own GL thread.
             */
            override fun queueEvent(r: Runnable) = headlessGlThread?.queueEvent(r) ?: super.queueEvent(r)

            override fun requestRender() = headlessGlThread?.requestRender() ?: super.requestRender()

            override fun onPause() {
                super.onPause()
                headlessGlThread?.setPaused(true)
            }

            override fun onResume() {
                super.onResume()
                headlessGlThread?.setPaused(false)
            }

            override fun getHolder(): SurfaceHolder {
                // Returns the engine's surface holder, so GLSurfaceView draws into the wallpaper
                // surface.
                return surfaceHolder
            }

            fun releaseView() {
                headlessGlThread?.exit()
                // Calls the detach teardown directly, which in GLSurfaceView ends its own GL
                // thread.
                super.onDetachedFromWindow()
            }
        }
    }   // GlEngine
}   // GlWallpaperService
