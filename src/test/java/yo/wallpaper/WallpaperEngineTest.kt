package yo.wallpaper

import android.Manifest
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.StartsApp
import stubs.startWorkManager
import stubs.useWeatherServer
import stubs.waitUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.util.concurrent.atomic.AtomicInteger

/**
 * The live wallpaper as Android runs it: the system binds the service and attaches an engine to
 * the home screen's wallpaper window, which is then shown; the engine's GL thread gets the surface
 * (GL itself does not run here), finds the home location from the device's fix, loads its
 * landscape and draws frames with it.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class WallpaperEngineTest {
    @Test
    fun engineDrawsTheHomeLandscape() {
        useWeatherServer()
        startWorkManager()
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.NETWORK_PROVIDER)
        fix.latitude = 51.75
        fix.longitude = -1.26
        fix.time = System.currentTimeMillis()
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(fix)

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
        waitUntil(60) { engine.isLandscapeLoaded }
        val frames = AtomicInteger()
        engine.eventQueue.post { engine.renderer.onFrame.add { frames.incrementAndGet() } }
        waitUntil { frames.get() > 0 }

        assertFalse(engine.isPaused)
        val manager = YoModel.landscapeManager
        val homeLandscapeId = manager.resolveLandscapeIdOrNull(manager.findLandscapeIdForLocationId("#home"))
        assertEquals(homeLandscapeId, engine.view.getLandscape().getInfo()!!.id)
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
