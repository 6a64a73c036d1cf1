package yo.lib.mp.model.options

import app.core.Action2
import app.core.Logger
import app.core.TimeUtils
import app.wallpaper.NotificationOptions
import app.wallpaper.WallpaperOptions
import app.wallpaper.WidgetOptions

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.AppStorage
import rs.lib.mp.json.JsonDiskSaveTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadBoundTask

/**
 * Application global options class
 */
open class Options {
    /**
     * Dispatched with Event2.CHANGE after each validation pass has started a save.
     */
    @JvmField
    var onChange = Signal<Event2>()
    /**
     * Dispatched with a null event just before the options are serialized, so listeners can push
     * pending values into the tree first.
     */
    var onBeforeSave = Signal<Event2>()
    @JvmField
    var onSaveTaskLaunch = Signal<TaskEvent>()
    val path = AppStorage.filesDir + "/" + DEFAULT_FILE_NAME
    @JvmField
    var loadTask = OptionsLoadTask(this)
    var isLoaded = false

    /**
     * Validation runs on the background thread and must not run before loading completes. Its
     * steps are to notify onBeforeSave, then start the disk save, then dispatch onChange.
     */
    private val onValidate = Action2() {
        TimeUtils.getBackgroundThread().assertThread()
        check(isLoaded) { "Options are not loaded yet" }
        onBeforeSave.dispatch(null)
        save()
        onChange.dispatch(Event2(Event2.CHANGE))
    }
    private val validateAction = ThreadBoundTask(onValidate, "Options.validate")

    /**
     * Set when a save is requested while another is still writing. It is consumed by
     * onSaveTaskFinish, so at most one write runs and at most one more is queued.
     */
    private var isSavePending: Boolean = false
    private var runningSaveTask: SaveTask? = null

    private var isModificationsEnabled = false
    private var isMainThreadProtectionEnabled = false

    init {
        Logger.info("Options, path=" + path)
    }

    /**
     * Detaches from the finished task. If a save was requested meanwhile, it serializes the tree
     * again at this point, so the queued write holds the latest values, not those from when it was
     * requested. Because writeJson asserts the background thread, this event has to arrive on that
     * thread.
     */
    private val onSaveTaskFinish = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            runningSaveTask?.onFinishSignal?.removeListener(this)
            runningSaveTask = null
            if (!isSavePending) return
            isSavePending = false
            val json = writeJson()
            val task = SaveTask(json)
            task.onFinishSignal.addListener(this)
            task.start()
            runningSaveTask = task
            Logger.info("Options, save finish")
        }
    }

    var testAssetsPath: String? = null

    private fun save() {
        Logger.info("Options.save()")
        TimeUtils.getBackgroundThread().assertThread()
        // Several save requests made during one write collapse into one follow-up write.
        if (runningSaveTask != null) {
            Logger.info("Options.save(), Attempt to save while saving")
            isSavePending = true
            return
        }
        val json = writeJson()
        runningSaveTask = SaveTask(json)
        runningSaveTask!!.onFinishSignal.addListener(onSaveTaskFinish)
        runningSaveTask!!.start()
    }

    fun readJson(json: JsonObject?) {
        root.readJson(json)
    }

    fun writeJson(): JsonObject {
        val map = HashMap<String, JsonElement>()
        root.writeJson(map)
        return JsonObject(map)
    }

    /**
     * Runs validation, and therefore a save, asynchronously without requiring modifications to be
     * enabled. The load task uses it to save right after loading.
     */
    fun apply(): Options {
        validateAction.runAsync()
        return this
    }

    fun disableModifications() {
        isModificationsEnabled = false
    }

    fun enableMainThreadProtection() {
        isMainThreadProtectionEnabled = true
    }

    /**
     * Enabled after options are loaded from the disk.
     */
    fun enableModifications() {
        isModificationsEnabled = true
    }

    /**
     * Fails until enableModifications has been called and when called off the background thread.
     * Otherwise it reschedules the validation task rather than saving at once.
     */
    fun invalidate() {
        check(isModificationsEnabled) { "Options modification is not allowed yet" }
        TimeUtils.getBackgroundThread().assertThread()
        validateAction.reschedule()
    }

    private inner class SaveTask(json: JsonObject) : JsonDiskSaveTask(path, json) {

        /**
         * The launch event is sent after the base start, with the save task as its target.
         */
        override fun doStart() {
            super.doStart()
            val event = TaskEvent(TaskEvent.Type.START)
            event.target = this
            onSaveTaskLaunch.dispatch(event)
        }
    }

    companion object {

        private const val DEFAULT_FILE_NAME = "options.json"

        @JvmField
        var LOAD_TEST_FILE = false

        val root: OptionsNode = GeneralOptions

        var areChildrenAdded = false

        /**
         * Each of these nodes is serialized as a child object of GeneralOptions, keyed by its
         * name.
         */
        init {
            root.addChild(WeatherOptions)
            root.addChild(UserWeatherOptions)
            root.addChild(UnitSystemOptions)
            root.addChild(LicenseOptions)
            root.addChild(UiOptions)
            root.addChild(SoundOptions)
            root.addChild(DebugOptions)
            root.addChild(GameOptions)
            root.addChild(PelsaLixOptions)
            root.addChild(NotificationOptions)
            root.addChild(WidgetOptions)
            root.addChild(WallpaperOptions)
        }
    }
}
