package stubs

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.startup.InitializationProvider
import app.host2.HostApp
import app.main.MainFragment
import app.startup.AppWindow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import java.io.File
import java.net.ServerSocket

/**
 * Starts the weather server's stand-in on a free port of this run's own (so that no other run's
 * server answers, or goes away) and stores the options that point the app at it: the beta build
 * reads its server from the debug options. [options]: more stored options, JSON members ending in
 * a comma. Gives back the server's address.
 */
fun useWeatherServer(options: String = ""): String {
    val port = ServerSocket(0).use { it.localPort }
    StandInServer.start("stubs/yoserver/server.py", port)
    File(YoModel.options.path).apply { parentFile?.mkdirs() }
        .writeText("""{$options"debug":{"serverUrl":"http://localhost:$port/"}}""")
    return "http://localhost:$port"
}

/** Starts WorkManager as Android does, through androidx.startup's provider; Robolectric starts no provider. */
fun startProviders() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "yo.app.androidx-startup")
}

/** Loads the host's model as the app's screens ask for it, and runs the main looper until it is loaded. */
fun loadHostModel() {
    HostApp.getInstance().loadModel(null)
    pumpUntil { HostApp.getInstance().isModelFinished }
}

/**
 * Makes the stand-in server's place the fixed home: its info downloaded (main looper run until
 * done), then set on the location manager.
 */
fun setFixedHome(placeId: String) {
    val infoTask = LocationInfoDownloadTask(ServerLocationInfoRequest(placeId))
    infoTask.start()
    runUntilFinished(infoTask)
    YoModel.locationManager.fixedHomeId = checkNotNull(infoTask.info) { "no info: ${infoTask.error}" }.id
    YoModel.locationManager.apply()
}

fun mainFragment(controller: ActivityController<MainActivity>) =
    controller.get().supportFragmentManager.fragments.firstOrNull() as? MainFragment

/**
 * Starts MainActivity as a user does, on the weather server's stand-in with the stored [options]
 * (and the stand-in's place [home] as the fixed home, where given), and runs the main looper until the window is ready with the home location's weather, the wait screen
 * gone, and [ready] holds; fails after 60 s.
 */
fun startMainScreen(options: String = "", home: String? = null, intent: Intent? = null, ready: (AppWindow) -> Boolean = { true }): ActivityController<MainActivity> {
    useWeatherServer(options)
    startProviders()
    home?.let { loadHostModel(); setFixedHome(it) }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    waitUntil(60) {
        mainFragment(controller)?.appWindow?.let { it.isReady() && it.glModel.momentModel.weather.have && !it.glView.screenController.screen.isVisible && ready(it) } == true
    }
    return controller
}

/**
 * Shows the fragment in a plain activity of the app's material theme, as its screen's activity
 * holds it, and runs the main looper's due work. Gives back the activity.
 */
fun showFragment(fragment: Fragment): AppCompatActivity {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
    val activity = controller.setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}
