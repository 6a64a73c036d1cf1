package stubs

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.model.YoModel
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
