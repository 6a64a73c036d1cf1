package stubs

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.core.BuildConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * Loads the model as the host's start does on a first launch, with the main looper as the
 * background thread and the install's client id set; the host's native landscapes are left out.
 * Gives back the finished load task.
 */
fun loadModel(): Task2 {
    AppHolder.application = RuntimeEnvironment.getApplication()
    val main = HandlerThreadController(Handler(Looper.getMainLooper()))
    ThreadControllers.mainThreadController = main
    ThreadControllers.register(main, Looper.getMainLooper().thread)
    GeneralSettings.setClientId("test-client")
    YoModel.landscapeRepo.loadNativeLandscapeInfos = {}
    val load = YoModel.requestAccess()
    load.start()
    pumpUntil { load.isFinished }
    return load
}

/** Puts London (id 2643743) into the location collection, as the location server describes it. */
fun putLondon() {
    val json = """{"id": "2643743", "name": "London", "path": "2635167/6269131", "latitude": "51.5",
        "longitude": "-0.12", "e_time_zone": "+00:00"}"""
    LocationInfoCollection.put(LocationInfo(ServerLocationInfo(Json.parseToJsonElement(json).jsonObject)))
}

/**
 * Points the app's servers (weather, location, showcase, landscape) at [address] as a beta build's
 * start does: the host marks the build beta, and the model's server setup reads the debug options'
 * server address. The install's client id must be set. [resetServerSetting] undoes it.
 */
fun useServerSetting(address: String) {
    BuildConfig.isBeta = true
    DebugOptions.serverUrl = address
    YoModel.initYoServers()
}

fun resetServerSetting() {
    BuildConfig.isBeta = false
    DebugOptions.serverUrl = null
}
