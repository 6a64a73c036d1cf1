package yo.daydream

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IRemoteCallback
import android.service.dreams.DreamActivity
import android.service.dreams.DreamService
import android.service.dreams.IDreamManager
import android.service.dreams.IDreamService
import android.view.MotionEvent
import app.daydream.DaydreamService
import org.junit.Assert.assertEquals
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
import yo.activity.MainActivity
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.lang.reflect.Proxy

/**
 * The screen saver as Android starts it: the system binds the dream service and attaches it, and
 * the dream manager starts the dream's activity, whose window the dream fills. It shows the home's
 * landscape with its weather; a finger's tap opens the app and ends the dream.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class YoDreamServiceTest {
    @Test
    fun dreamShowsTheHomeLandscapeAndATapOpensTheApp() {
        useWeatherServer()
        startWorkManager()
        val service = Robolectric.setupService(YoDreamService::class.java)
        // the system's dream manager: it starts the dream's activity
        var dreamActivity: DreamActivity? = null
        ReflectionHelpers.setField(service, "mDreamManager", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IDreamManager::class.java)) { _, method, args ->
            if (method.name == "startDreamActivity") dreamActivity = Robolectric.buildActivity(DreamActivity::class.java, args[0] as Intent).setup().get()
            if (method.returnType == java.lang.Boolean.TYPE) false else null
        })
        IDreamService.Stub.asInterface(service.onBind(Intent(DreamService.SERVICE_INTERFACE)))
            .attach(Binder(), false, false, object : IRemoteCallback.Stub() { override fun sendResult(data: Bundle?) {} })
        val content = { ReflectionHelpers.getField<DaydreamService?>(service, "content") }
        waitUntil(60) { content()?.let { it.isReady() && it.glModel.momentModel.weather.have } == true }

        val window = content()!!
        val manager = YoModel.landscapeManager
        assertEquals(manager.resolveLandscapeIdOrNull(manager.findLandscapeIdForLocationId("#home")), window.glView.landscapeHost.landscape.getInfo()!!.id)
        waitUntil { !window.glView.screenController.screen.isVisible }

        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            service.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, 100f, 0))
        }
        // the dream ends as its activity finishes
        waitUntil { dreamActivity!!.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
