package yo.wallpaper

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.os.Binder
import android.service.wallpaper.IWallpaperConnection
import android.service.wallpaper.IWallpaperEngine
import android.service.wallpaper.IWallpaperService
import android.service.wallpaper.WallpaperService
import android.view.Display
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.StartsApp
import stubs.loadHostModel
import stubs.setFixedHome
import stubs.startWorkManager
import stubs.useWeatherServer
import stubs.waitUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The live wallpaper as Android runs it, set after the app has been used (its options and a fixed
 * home stored): the system binds the service and attaches an engine to the home screen's wallpaper
 * window, which is then shown; the engine's GL thread gets the surface (GL itself does not run
 * here), selects the home location, loads its landscape and weather and draws frames with it, and
 * draws again once hidden and shown.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class WallpaperEngineTest {
    @Test(timeout = 120000)
    fun engineDrawsTheStoredHome() {
        useWeatherServer()
        startWorkManager()
        loadHostModel()
        setFixedHome("2172797")

        val service = Robolectric.setupService(Wallpaper::class.java)
        val connection = Connection()
        IWallpaperService.Stub.asInterface(service.onBind(Intent(WallpaperService.SERVICE_INTERFACE))).attach(
            connection, Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 1080, 1920, Rect(),
            Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null)
        waitUntil { connection.engine != null }
        val engine = ReflectionHelpers.getField<Wallpaper.WallpaperEngine>(connection.engine, "mEngine")
        // Robolectric's display has no committed state, so the engine's own visibility report never
        // finds the screen on; it is reported here as WallpaperService reports it.
        engine.onVisibilityChanged(true)
        waitUntil(60) { engine.isLandscapeLoaded && onGlThread(engine) { engine.glModel.momentModel.weather.have } }
        assertEquals("Cairns", onGlThread(engine) { engine.glModel.location.info?.getName() })
        val manager = YoModel.landscapeManager
        val homeLandscapeId = manager.resolveLandscapeIdOrNull(manager.findLandscapeIdForLocationId("#home"))
        assertEquals(homeLandscapeId, onGlThread(engine) { engine.view.getLandscape().getInfo()!!.id })

        engine.onVisibilityChanged(false)
        engine.onVisibilityChanged(true)
        val frames = AtomicInteger()
        engine.eventQueue.post { engine.renderer.onFrame.add { frames.incrementAndGet() } }
        waitUntil { frames.get() > 0 }
        assertFalse(engine.isPaused)
    }

    /** Reads [value] on the engine's GL thread, where its model and stage live. */
    private fun <T> onGlThread(engine: Wallpaper.WallpaperEngine, value: () -> T): T {
        val result = FutureTask(value)
        engine.eventQueue.post { result.run() }
        return result.get(20, TimeUnit.SECONDS)
    }

    /** The system's side of the wallpaper window: it keeps the engine it is given. */
    private class Connection : IWallpaperConnection.Stub() {
        var engine: IWallpaperEngine? = null
        override fun attachEngine(engine: IWallpaperEngine, displayId: Int) { this.engine = engine }
        override fun engineShown(engine: IWallpaperEngine) {}
        override fun setWallpaper(name: String?) = null
        override fun onWallpaperColorsChanged(colors: WallpaperColors?, displayId: Int) {}
        override fun onLocalWallpaperColorsChanged(area: RectF?, colors: WallpaperColors?, displayId: Int) {}
    }
}
