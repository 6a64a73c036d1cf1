/*
 * Drives a debug screenshot workflow for the landscape view. A cached list dialog offers scene
 * presets and commands, and choosing a preset fakes the clock, injects weather JSON from assets
 * and loads the preset's landscape. A repeat run walks ScreenshotLocale.localeItems by shotIndex:
 * takeNext switches locale and place name, waits for the landscape and its season loads, then
 * builds a per-locale PNG path. It then asks for storage permission, captures the stage on the GL
 * thread and writes the file on the background thread, after which advanceLocale moves on until
 * every locale is done. shotId, shotIndex and shotInProgress are shared across the GL, background
 * and task-runner threads, so a preset must be shown (setting shotId) before startRepeat, and
 * takeNext refuses to start while shotInProgress is true.
 */
package screenshot

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import app.format.LandscapeContentFragment
import app.bitmap2.BitmapRotation
import app.prompt.Log2
import app.prompt.SystemContext
import settings.AppSettings.DeviceType
import holiday.NewYearMode
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import app.debug2.Localizer
import menu.SimpleMenuAdapter
import app.activity2.PermissionResultCallback
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.Streams
import rs.lib.mp.pixi.Point2
import app.core.TimeUtils
import yo.app.R
import yo.lib.debug.DebugWeatherUtil
import yo.lib.mp.model.Disk

/**
 * Every step reaches the scene, the models, the GL thread controller and the permission request
 * through the wrapped fragment.
 */
class ScreenshotController(private val win: LandscapeContentFragment) {
    /**
     * Relative PNG path stored by requestPermissionAndSave and read by takeShot, which joins it
     * onto the public Downloads folder and Disk.getStoragePath().
     */
    private var imagePath: String? = null
    /**
     * Set by showProgress and hidden by takeShot on both the saved and the cancelled path;
     * takeShot throws if it is still null.
     */
    private var progressDialog: AlertDialog? = null
    private val cancelListener = DialogInterface.OnCancelListener {
    }
    /**
     * When true, captureBitmap returns null at whichever check it reaches, and takeShot then
     * reports "Cancelled" instead of saving.
     */
    private var cancelled = false

    /**
     * Built on the first showShotMenu call and reused afterwards, so the item list is fixed by
     * NewYearMode.enabled at that moment.
     */
    private var listDialog: AlertDialog? = null
    /**
     * True while enableSnowMode's static snow override is active; applyPendingModes reads it to
     * undo the override.
     */
    private var snowOverride = false
    private var snowEnabled = false
    /**
     * Set by startCameraFocus so applyPendingModes knows to clear the sky position before the next
     * shot or reset.
     */
    private var cameraFocused = false
    /**
     * While true, each finished save makes advanceLocale call takeNext for the following locale.
     */
    private var repeating = false
    /**
     * Playback state saved when the menu opens, toggled by togglePlay and restored when the menu
     * is dismissed.
     */
    private var playing = false

    /**
     * Index of the locale the shots are currently taken for.
     */
    private var shotIndex = 0
    /**
     * Key into the shot presets; takeShotAt throws while it names no preset, as it does before any
     * shot is shown.
     */
    private var shotId = ""
    /**
     * Guards against overlapping captures; cleared only by advanceLocale or a denied permission.
     */
    private var shotInProgress = false

    /**
     * Built once on the first getShots call; showShot builds its own fresh map instead of using
     * this one.
     */
    private val shots = lazy { createShots() }

    // Shot presets keyed by menu id
    private fun createShots(): Map<String, ShotSpec> {
        // LinkedHashMap keeps insertion order; keys must match the item ids in showShotMenu, and
        // command ids have no entry here.
        val result = LinkedHashMap<String, ShotSpec>()
        // Only presets "1" and "2" differ between the New Year and normal variants; all later
        // entries are shared.
        if (NewYearMode.enabled) {
            result["1"] = ShotSpec().apply {
                setCurrentName("currentWinter")
                setForecastName("forecastWinter")
                setStartTime(TimeUtils.date(2017, 1, 11, 10, 30, 0))
                setEndTime(TimeUtils.date(2017, 1, 11, 18, 30, 0))
                setFolderOpenDay(true)
                setTitle("com.yowindow.village")
            }
            result["2"] = ShotSpec().apply {
                setCurrentName("currentWinter")
                setForecastName("forecastWinter")
                setStartTime(TimeUtils.date(2017, 1, 11, 10, 30, 0))
                setFolderOpenDay(false)
                setTitle("com.yowindow.village")
            }

        } else {
            result["1"] = ShotSpec().apply {
                setCurrentName("currentSummerDay")
                setForecastName("forecastSummer")
                setStartTime(TimeUtils.date(2015, 6, 10, 6, 20, 0))
                setStartTimeSummer(TimeUtils.date(2015, 1, 10, 9, 30, 0))
                setFolderOpenDay(true)
                setFolderOpenNight(true)
                setTitle("com.yowindow.village")
            }
            result["2"] = ShotSpec().apply {
                setCurrentName("currentSummerDay")
                setForecastName("forecastSummer")
                setStartTime(TimeUtils.date(2015, 6, 10, 6, 20, 0))
                setStartTimeSummer(TimeUtils.date(2015, 6, 10, 9, 30, 0))
                setEndTime(TimeUtils.date(2015, 6, 10, 21, 0, 0))
                setEndTimeSummer(TimeUtils.date(2015, 6, 10, 21, 0, 0))
                setFolderOpenNight(true)
                setFolderOpenDay(false)
                setTitle("com.yowindow.village")
            }
        }
        result["3"] = ShotSpec().apply {
            setCurrentName("currentSummerNight")
            setForecastName("forecastSummer")
            setStartTime(TimeUtils.date(2015, 6, 2, 0, 35, 0))
            setFolderOpenDay(false)
            setTitle("com.yowindow.airport")
            setPlace("New York")
        }
        result["4"] = ShotSpec().apply {
            setFolderOpenDay(true)
            setTitle("com.yowindow.seaside")
            setPlace("Bali")
            setCurrentName("currentSummerDay")
            setForecastName("forecastSummer")
            setStartTime(TimeUtils.date(2015, 5, 10, 9, 15, 0))
            setEndTime(TimeUtils.date(2015, 5, 11, 18, 54, 0))
        }
        result["5"] = ShotSpec().apply {
            setCurrentName("currentWinter")
            setForecastName("forecastWinter")
            setStartTime(TimeUtils.date(2015, 12, 25, 11, 12, 0))
            setFolderOpenDay(true)
            setTitle("com.yowindow.oriental")
            setPlace("Tokyo")
        }
        result["6"] = ShotSpec().apply {
            setCurrentName("currentThunderstorm")
            setForecastName("forecastThunderstorm")
            setStartTime(TimeUtils.date(2014, 7, 22, 14, 5, 0))
            setStartTimeSummer(TimeUtils.date(2014, 2, 10, 8, 30, 0))
            setFolderOpenNight(true)
            setFolderOpenDay(true)
            setTitle("com.yowindow.town")
            setPlace("Prague")
        }
        result["7"] = ShotSpec().apply {
            setCurrentName("currentWinter")
            setForecastName("forecastWinter")
            setStartTime(TimeUtils.date(2015, 1, 1, 11, 12, 0))
            setTitle("com.yowindow.americana")
            setFolderOpenNight(true)
            setFolderOpenDay(true)
            setPlace("Mansfield")
        }
        result["8"] = ShotSpec().apply {
            setCurrentName("currentAutumnDay")
            setForecastName("forecastAutumn")
            setStartTime(TimeUtils.date(2015, 10, 10, 17, 15, 0))
            setTitle("com.yowindow.valley")
            setFolderOpenNight(false)
            setFolderOpenDay(true)
            setPlace("Innsbruck")
        }
        result["9"] = ShotSpec().apply {
            setCurrentName("currentFair")
            setForecastName("forecastThunderstorm")
            setStartTime(TimeUtils.date(2015, 10, 10, 16, 30, 0))
            // This title is matched literally in loadLandscape, which swaps it for a per-locale
            // photo landscape, so both spellings must stay the same.
            setTitle("photo_lansdcape")
            setFolderOpenNight(false)
            setFolderOpenDay(true)
            setPlace("New York")
        }
        result["10"] = ShotSpec().apply {
            setCurrentName("currentSummerDay")
            setForecastName("forecastSummer")
            setStartTime(TimeUtils.date(2015, 5, 10, 9, 15, 0))
            setEndTime(TimeUtils.date(2015, 5, 12, 15, 0, 0))
            setTitle("com.yowindow.station")
            setFolderOpenNight(false)
            setFolderOpenDay(false)
            setPlace("Budapest")
        }
        // A non-numeric key like this gets an underscore before it in the file name built by
        // prepareFilePath.
        result["ocean_sunrise"] = ShotSpec().apply {
            setCurrentName("currentThunderstorm")
            setForecastName("forecastThunderstorm")
            setPlace("Atlantic ocean")
            setStartTime(TimeUtils.date(2021, 7, 22, 14, 5, 0))
            setEndTime(TimeUtils.date(2021, 7, 23, 6, 4, 0))
            setStartTimeSummer(TimeUtils.date(2021, 2, 10, 8, 30, 0))
            setFolderOpenDay(true)
            setTitle("com.yowindow.ocean")
        }
        result["11"] = ShotSpec().apply {
            setCurrentName("currentAutumnDay")
            setForecastName("forecastAutumn")
            setStartTime(TimeUtils.date(2017, 10, 11, 10, 30, 0))
            setEndTime(TimeUtils.date(2017, 10, 14, 14, 15, 0))
            setFolderOpenDay(true)
            setTitle("com.yowindow.village")
        }
        result["12"] = ShotSpec().apply {
            setCurrentName("currentWinter")
            setForecastName("forecastWinter")
            setStartTime(TimeUtils.date(2017, 1, 11, 18, 30, 0))
            setEndTime(TimeUtils.date(2017, 1, 13, 19, 0, 0))
            setFolderOpenDay(false)
            setTitle("com.yowindow.village")
        }
        result["13"] = ShotSpec().apply {
            setCurrentName("currentWinter")
            setForecastName("forecastWinter")
            setStartTime(TimeUtils.date(2017, 1, 11, 18, 30, 0))
            setEndTime(TimeUtils.date(2017, 1, 13, 20, 27, 0))
            setFolderOpenDay(false)
            setTitle("com.yowindow.town")
            setPlace("Prague")
        }
        return result
    }

    /**
     * Writes the bitmap as PNG to the given absolute path; an open or write failure throws to
     * takeShot, which logs it.
     */
    private fun saveBitmap(bitmap: Bitmap, path: String) {
        val compressType = Bitmap.CompressFormat.PNG
        val quality = 0 // ignored for PNG
        // Opening fails if the folder does not exist, which is why takeShot calls mkdirs first.
        val out = FileOutputStream(path)
        bitmap.compress(compressType, quality, out)
        out.flush()
        out.close()
        Toast.makeText(win.fragment.activity, "shot taken, path: $path", Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on the GL thread (posted by beginCapture), so pixels are read there while file I/O is
     * handed to the background thread.
     */
    private fun takeShot() {
        val bitmap = captureBitmap()
        if (bitmap == null) {
            // A cancelled capture only reports and hides the dialog; it neither saves nor calls
            // advanceLocale.
            TimeUtils.getBackgroundThread().post(
                {
                    Toast.makeText(win.fragment.activity, "Cancelled", Toast.LENGTH_SHORT).show()
                    val dialog = progressDialog ?: throw IllegalStateException("Required value was null.")
                    dialog.hide()
                }
            )
            return
        }
        TimeUtils.getBackgroundThread().post {
            // For an imagePath of "store_shots/<locale>/p4.png" this yields "<Downloads>/<storage
            // path>/store_shots/<locale>/p4.png".
            val path = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}/${Disk.getStoragePath()}/$imagePath"
            // The last slash splits off the folder part so the whole directory chain can be
            // created before writing.
            val i = path.lastIndexOf("/")
            if (i == -1) {
                throw RuntimeException("Unexpected path, \"/\" missing")
            }
            val folderPath = path.substring(0, i)
            val folder = File(folderPath)
            // mkdirs creates every missing parent and is harmless when the folder already exists.
            folder.mkdirs()
            try {
                Log2.info("exportBitmap(), path=$path")
                saveBitmap(bitmap, path)
            } catch (e: Exception) {
                Log2.error("file save error...\n$e")
            }
            // Recycled after the save attempt whether or not it succeeded, so the bitmap must not
            // be used again.
            bitmap.recycle()
            val dialog = progressDialog ?: throw IllegalStateException("Required value was null.")
            dialog.hide()
            // continue the shot sequence with the next locale
            win.glThreadController.runOnThread {
                // Posted back to the GL thread so takeNext, and the next landscape load, start on
                // the thread that owns the scene.
                advanceLocale()
            }
        }
    }

    /**
     * Forces the lazy preset map on first use.
     */
    private fun getShots(): Map<String, ShotSpec> {
        return shots.value
    }

    /**
     * Menu click handler: preset ids select the location and show the shot, while command ids have
     * no preset and reach only the when below.
     */
    private fun openShot(id: String) {
        val spec = getShots()[id]
        // Command ids such as "pause" have no preset, so they skip selectLocation.
        if (spec != null) {
            selectLocation(id)
        }
        // menu entries that are commands rather than shots
        win.glThreadController.post {
            // Preset ids match no branch here and do nothing further.
            when (id) {
                "resetLandscapeContext" -> resetWeather()
                "pause" -> togglePlay()
                "shotsProcess" -> startRepeat()
            }
        }
    }

    /**
     * Validates the scene context first. While the landscape still has season loads pending, this
     * waits for its seasonReadyEvent, and the listener removes itself so it runs once.
     */
    private fun runWhenReady(runnable: Runnable?) {
        val container = win.landscapeView
        val landscape = container.screen.landscape
        // Pending model changes are applied first so the season-load check below sees the current
        // state.
        container.screen.landscapeModel.applyPending()
        if (landscape.hasSeasonLoadRequests()) {
            landscape.seasonReadyEvent.add(object : EventListener<Event2?> {
                override fun onEvent(value: Event2?) {
                    landscape.seasonReadyEvent.remove(this)
                    saveAndRun(runnable)
                }
            })
            return
        }
        saveAndRun(runnable)
    }

    /**
     * Runs after each saved file, on the GL thread. With three locale items, finishing index 2
     * makes shotIndex 3, which equals the size, so the index wraps to 0 and repeating stops.
     */
    private fun advanceLocale() {
        shotInProgress = false
        shotIndex++
        if (shotIndex == ScreenshotLocale.localeItems.size) {
            shotIndex = 0
            repeating = false
            return
        }
        // A single manual capture also lands here; without repeating it only advances shotIndex
        // for the next takeNext.
        if (repeating) {
            takeNext()
        }
    }

    /**
     * Flips the stored state and pushes it to the landscape host, so the dismiss listener later
     * restores the toggled value.
     */
    private fun togglePlay() {
        playing = !playing
        win.landscapeView.screen.landscapeHost.setPlay(playing)
    }

    /**
     * Final step before a shot callback: tags the landscape with the current shotId, focuses the
     * camera for preset "3" only, then runs the callback.
     */
    private fun saveAndRun(runnable: Runnable?) {
        win.landscapeView.screen.landscape.setShotId(shotId.toString() + "")
        run {
            if (shotId == "3") {
                startCameraFocus()
            }
            runnable?.run()
        }
    }

    /**
     * Returns null if cancelled is set before, during or after rendering. Otherwise it renders one
     * frame via renderStage.update and copies the full stage area starting at 0,0.
     */
    private fun captureBitmap(): Bitmap? {
        val container = win.landscapeView
        if (cancelled) {
            return null
        }
        val renderer = container.renderStage
        // The stage is rendered right before the read so the capture reflects the latest model
        // changes.
        renderer.update()
        if (cancelled) {
            return null
        }
        val stage = container.stage
        val bitmap = BitmapRotation.capture(0, 0, stage.width, stage.height)
        if (cancelled) {
            return null
        }
        // Marks every pixel as opaque before the PNG is written.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * Undoes a preset: drops the snow and camera overrides and the injected weather JSON, puts the
     * moment back on live time and resets the location name.
     */
    private fun resetWeather() {
        applyPendingModes()

        // Overwrites the fake time that showShot set from the preset's start time.
        TimeUtils.setFakeTime(0L)
        val momentModel = win.glModel.momentModel
        val location = momentModel.location
        val instantTime = momentModel.moment

        instantTime.goLive()
        instantTime.dispatchChanged()
        // Clearing the debug JSON on both current and forecast lets the location's weather stop
        // using the asset data.
        location.weather.current.debugJson = null
        location.weather.forecast.setDebugJson(null)
        val locationInfo = location.requireInfo()
        locationInfo.resetName()
        // Invalidate comes before apply so every part of the moment model is recomputed from the
        // cleared state.
        momentModel.invalidateAll()
        momentModel.apply()
    }

    /**
     * Called after permission is granted; the progress dialog appears first, then the capture is
     * queued on the GL thread.
     */
    private fun beginCapture() {
        showProgress()
        win.glThreadController.post(
            { takeShot() }
        )
    }

    /**
     * Opens the preset menu; playback is paused on the GL thread while the menu is up, and the
     * saved state is restored when it is dismissed.
     */
    @SuppressLint("NewApi")
    fun showShotMenu() {
        win.glThreadController.runOnThread {
            val playBox = win.landscapeView.screen.landscapeHost
            // Records the state before pausing so that dismissing the menu can put it back.
            playing = playBox.isPlay()
            if (playBox.isPlay()) {
                playBox.setPlay(false)
            }
        }
        // Only the first call inflates and builds the dialog; later calls just show the cached
        // one.
        var dialog = listDialog
        if (dialog == null) {
            val inflater = win.fragment.requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.simple_list_layout, null)
            val items = ArrayList<SimpleMenuAdapter.Item>()
            if (NewYearMode.enabled) {
                items.add(SimpleMenuAdapter.Item("New Year, night", "1"))
                items.add(SimpleMenuAdapter.Item("New Year, day", "2"))
            } else {
                items.add(SimpleMenuAdapter.Item("Village, Current, Summer, day", "1"))
                items.add(SimpleMenuAdapter.Item("Village, Summer, night", "2"))
            }
            items.add(SimpleMenuAdapter.Item("Ocean, sunrise", "ocean_sunrise"))
            items.add(SimpleMenuAdapter.Item("Village, Autumn, rain", "11"))
            items.add(SimpleMenuAdapter.Item("Village, New Year, night", "12"))
            items.add(SimpleMenuAdapter.Item("Town, New Year night", "13"))
            items.add(SimpleMenuAdapter.Item("Airport, Summer, night", "3"))
            items.add(SimpleMenuAdapter.Item("Seaside, nice weather", "4"))
            items.add(SimpleMenuAdapter.Item("Oriental, Winter", "5"))
            items.add(SimpleMenuAdapter.Item("Town, Rain", "6"))
            items.add(SimpleMenuAdapter.Item("Americana, Winter", "7"))
            items.add(SimpleMenuAdapter.Item("Valley, Autumn", "8"))
            items.add(SimpleMenuAdapter.Item("Photo, fair", "9"))
            items.add(SimpleMenuAdapter.Item("Station", "10"))
            // These last three ids are commands handled in openShot rather than presets.
            items.add(SimpleMenuAdapter.Item("Reset landscape context", "resetLandscapeContext"))
            items.add(SimpleMenuAdapter.Item("Play/Pause", "pause"))
            items.add(SimpleMenuAdapter.Item("Start shots process", "shotsProcess"))
            val listView = view.findViewById<ListView>(R.id.list)
            val context = win.fragment.requireActivity()
            val adapter = SimpleMenuAdapter(
                context,
                R.layout.simple_list_item,
                R.id.simple_list_item,
                items.toTypedArray()
            )
            listView.adapter = adapter
            // The clicked item's id string, not its position, decides the action, so the order of
            // the list can change freely.
            listView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View, position: Int, id: Long ->
                val mi = listView.adapter.getItem(position) as SimpleMenuAdapter.Item
                val code = mi.id
                openShot(code)
            }

            val builder = AlertDialog.Builder(win.fragment.activity)
            builder.setView(view)
            // Runs on any dismissal, including after picking an item, and restores the playback
            // state on the GL thread.
            builder.setOnDismissListener {
                win.glThreadController.runOnThread {
                    win.landscapeView.screen.landscapeHost.setPlay(playing)
                }
            }
            dialog = builder.create() ?: throw IllegalStateException("Required value was null.")
            listDialog = dialog
        }
        dialog.show()
    }

    /**
     * Enabled only for preset "2" on non-TV devices; turns on static mode and starts the effect
     * until applyPendingModes calls disableSnowMode.
     */
    private fun enableSnowMode() {
        snowOverride = true
        val snow = win.timeSwipeTutorial
        snow.staticMode = true
        snow.start()
    }

    /**
     * Builds a new cancellable dialog on each call and replaces the stored reference, so only the
     * newest one is hidden by takeShot.
     */
    private fun showProgress() {
        val builder = AlertDialog.Builder(win.fragment.activity)
        builder.setMessage(Localizer.format("Please wait...")).setCancelable(true).setTitle("Taking screenshot")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    /**
     * Pins the sky model position at 58% of its width and 200 scaled units above its bottom. With
     * width 1000, height 800 and vectorScale 2 this gives (580, 400).
     */
    fun startCameraFocus() {
        cameraFocused = true
        val landscape = win.landscapeView.screen.landscape
        val sun = landscape.getLandscapeView().skyModel
        sun.position = Point2(
            sun.width * 0.58f,
            sun.height - 200 * landscape.getLandscapeView().vectorScale
        )
        sun.update()
        sun.invalidate()
    }

    /**
     * Mutable preset record: names of the weather asset files under "weather/" (current and
     * forecast), start and optional end time, folder-open flags, landscape title and optional
     * place name.
     */
    private class ShotSpec {

        fun getCurrentName(): String? {
            return currentName
        }

        private var currentName: String? = null
        private var forecastName: String? = null
        private var startTime: Long = 0
        private var startTimeSummer: Long = 0
        private var endTime: Long = 0
        private var endTimeSummer: Long = 0
        private var folderOpenNight = false
        private var folderOpenDay = false
        private var title: String? = null
        private var place: String? = null

        fun getForecastName(): String? {
            return forecastName
        }

        fun getTitle(): String? {
            return title
        }

        fun getStartTime(): Long {
            return startTime
        }

        fun getPlace(): String? {
            return place
        }

        fun isFolderOpenNight(): Boolean {
            return folderOpenNight
        }

        fun isFolderOpenDay(): Boolean {
            return folderOpenDay
        }

        fun getEndTime(): Long {
            return endTime
        }

        fun setCurrentName(value: String?) {
            currentName = value
        }

        fun setForecastName(value: String?) {
            forecastName = value
        }

        fun setTitle(value: String?) {
            title = value
        }

        fun setStartTime(value: Long) {
            startTime = value
        }

        fun setStartTimeSummer(value: Long) {
            startTimeSummer = value
        }

        fun setPlace(value: String?) {
            place = value
        }

        fun setFolderOpenNight(value: Boolean) {
            folderOpenNight = value
        }

        fun setFolderOpenDay(value: Boolean) {
            folderOpenDay = value
        }

        fun setEndTime(value: Long) {
            endTime = value
        }

        fun setEndTimeSummer(value: Long) {
            endTimeSummer = value
        }

    }

    /**
     * Selects a fixed location in the moment model, then posts showShot so the preset is applied
     * after the selection.
     */
    fun selectLocation(id: String) {
        val momentModel = win.glModel.momentModel
        val location = momentModel.location
        location.select("2640729")
        win.glThreadController.post {
            showShot(id)
        }
    }

    /**
     * Starts a locale run from index 0; shotId must already name a preset or takeShotAt throws.
     */
    fun startRepeat() {
        repeating = true
        shotIndex = 0
        takeNext()
    }

    /**
     * Stores the path for takeShot, then continues only if the first permission result is granted.
     * An empty or denied result releases shotInProgress and shows a toast.
     */
    fun requestPermissionAndSave(path: String?) {
        imagePath = path
        win.requestStoragePermission(object : PermissionResultCallback() {
            override fun onResult(grantResults: IntArray) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    beginCapture()
                } else {
                    shotInProgress = false
                    Toast.makeText(win.fragment.activity, "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Starts one capture for the current shotIndex. The landscape is loaded and readied first, and
     * prepareFilePath then leads on to permission, capture and save.
     */
    fun takeNext() {
        // A second request while a capture runs is dropped with a toast rather than queued.
        if (shotInProgress) {
            SystemContext.getInstance().taskRunner.post(
                {
                    Toast.makeText(win.fragment.activity, "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show()
                }
            )
            return
        }
        shotInProgress = true
        takeShotAt(shotIndex) {
            prepareFilePath()
        }
    }

    /**
     * Clearing the sky position hands control of the sun position back to the sky model.
     */
    fun stopCameraFocus() {
        cameraFocused = false
        val landscape = win.landscapeView.screen.landscape
        landscape.getLandscapeView().skyModel.position = null
    }

    /**
     * Resets the sky position the same way stopCameraFocus does.
     */
    fun stopSnowFocus() {
        snowEnabled = false
        val landscape = win.landscapeView.screen.landscape
        landscape.getLandscapeView().skyModel.position = null
    }

    /**
     * Called before each showShot and in resetWeather so overrides from one preset never carry
     * into the next.
     */
    private fun applyPendingModes() {
        if (snowOverride) {
            disableSnowMode()
        }
        if (snowEnabled) {
            stopSnowFocus()
        }
        if (cameraFocused) {
            stopCameraFocus()
        }
    }

    /**
     * Reverses enableSnowMode: static mode off and the effect released.
     */
    private fun disableSnowMode() {
        snowOverride = false
        val snow = win.timeSwipeTutorial
        snow.staticMode = false
        snow.release()
    }

    /**
     * Applies a preset to the scene: fake clock, optional fixed moment, place name, asset weather,
     * snow and the inspector folder. It then loads the preset's landscape with an empty callback,
     * so nothing is saved here.
     */
    fun showShot(id: String) {
        // A fresh map is built here; takeShotAt later reads the cached lazy map, and both hold the
        // same keys.
        val localShots = createShots()
        shotId = id
        // Runs before the lookup, so even an unknown id clears the previous preset's overrides.
        applyPendingModes()
        val spec = localShots[id]
        if (spec == null) {
            Toast.makeText(win.context, "Shot not found, id=$id", Toast.LENGTH_SHORT).show()
            return
        }
        val container = win.landscapeView
        val hud = container.screen
        val momentModel = win.glModel.momentModel
        val location = momentModel.location
        val instantTime = momentModel.moment
        val timeZone = instantTime.getTimeZone()
        val timeGmt = spec.getStartTime()
        // timeZone is multiplied by hours in milliseconds: with timeZone 2, a start of 10:30
        // becomes a fake clock 7,200,000 ms earlier, at 08:30.
        TimeUtils.setFakeTime((timeGmt - 3600000L * timeZone).toLong())
        val endTime = spec.getEndTime()
        // An end time of 0 means none; the moment then follows the fake clock live, otherwise it
        // is fixed at the converted end time.
        if (endTime != 0L) {
            val endGmt = (endTime - 3600000L * timeZone).toLong()
            instantTime.setGmt(endGmt)
        } else {
            instantTime.goLive()
        }
        // The place name is set on the task runner; presets without a place keep the current name.
        SystemContext.getInstance().taskRunner.post {
            spec.getPlace()?.let { location.requireInfo().setName(it) }
        }
        // Read after setFakeTime, so the weather start time is aligned with the faked clock.
        val timeFrom = TimeUtils.nowGmt()
        var currentJson: JsonObject? = null
        val currentPath = "weather/${spec.getCurrentName()}.js"
        try {
            currentJson = Streams.readAssetJson(currentPath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // A missing or unreadable asset aborts the whole preset with an exception rather than
        // showing stale weather.
        if (currentJson == null) {
            throw RuntimeException("json load error, path: $currentPath")
        }

        // Shifts the asset's start time to timeFrom so the injected current weather counts as up
        // to date at the faked moment.
        currentJson = DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, timeFrom)
        val currentData = location.weather.current
        currentData.debugJson = currentJson

        val forecastPath = "weather/${spec.getForecastName()}.js"
        // stays the current weather json when the forecast fails to load
        var forecast: JsonObject? = currentJson
        try {
            forecast = Streams.readAssetJson(forecastPath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (forecast == null) {
            throw RuntimeException("json load error, path: $forecastPath")
        }
        // The forecast is shifted by the time zone rather than by timeFrom.
        forecast = DebugWeatherUtil.adjustForecastDomStartTime(forecast, timeZone)
        val forecastData = location.weather.forecast
        forecastData.setDebugJson(forecast)

        // The model is invalidated and the change dispatched before apply, then a CHANGE event is
        // sent, so listeners redraw with the new weather and time.
        momentModel.invalidateAll()
        instantTime.dispatchChanged()
        momentModel.apply()
        momentModel.moment.onChange.dispatch(Event(Event2.CHANGE))
        if (id == "2" && !DeviceType.isTv()) {
            enableSnowMode()
        }
        val folder = hud.inspectorFolderController.getFolder() ?: throw IllegalStateException("Required value was null.")
        // TV always opens the folder, tablets use the day flag and phones the night flag; preset
        // "4" is open on a tablet but closed on a phone.
        folder.setOpen(
            when {
                DeviceType.isTv() -> true
                DeviceType.isTablet -> spec.isFolderOpenDay()
                else -> spec.isFolderOpenNight()
            }
        )

        // Loads the preset's landscape for the current locale without queuing a save.
        takeShotAt(shotIndex) {}
    }

    /**
     * Ends in runWhenReady in every case: at once when the landscape is already shown or no load
     * task starts, otherwise after the load and any running screen controller finish.
     */
    private fun loadLandscape(landscapeId: String?, callback: Runnable) {
        if (landscapeId == win.landscapeView.screen.landscape.getInfo()?.id) {
            runWhenReady(callback)
            return
        }
        var id = landscapeId
        if (id != null) {
            // The photo preset picks a per-locale photo id for this shot, or a fixed fallback when
            // the locale lists none.
            if ("photo_lansdcape" == id) {
                val localeItem = ScreenshotLocale.localeItems[shotIndex]
                val photoId = localeItem.photoIds[shotId]
                id = "http://landscape.example/l/" + (photoId ?: "640")
            }
            // A null task falls through to the runWhenReady call at the end.
            val task = win.loadLandscape(id, true)
            if (task != null) {
                task.onFinishSignal.addOnce(object : EventListener<Event2> {
                    override fun onEvent(value: Event2) {
                        val loadController = win.landscapeView.screenController
                        // If the screen controller is still running when the load finishes, the
                        // callback waits for its finish signal too.
                        if (loadController.isRunning) {
                            loadController.finishSignal.addOnce(object : EventListener<Any?> {
                                override fun onEvent(value: Any?) {
                                    runWhenReady(callback)
                                }
                            })
                        } else {
                            runWhenReady(callback)
                        }
                    }
                })
                return
            }
        }
        runWhenReady(callback)
    }

    /**
     * The parameter shadows the field. The locale switch runs on the background thread while the
     * landscape load starts right away, so the two may finish in either order.
     */
    private fun takeShotAt(shotIndex: Int, callback: () -> Unit) {
        val momentModel = win.glModel.momentModel
        val location = momentModel.location
        // Throws when shotId names no preset, e.g. when startRepeat is called before any shot is
        // shown.
        val spec = getShots()[shotId] ?: throw IllegalStateException("Required value was null.")
        TimeUtils.getBackgroundThread().post {
            // switch to the locale of the shot
            Localizer.locale = ScreenshotLocale.localeItems[shotIndex].id
            spec.getPlace()?.let { location.requireInfo().setName(it) }
        }
        loadLandscape(spec.getTitle(), Runnable(callback))
    }

    /**
     * Builds "store_shots/<locale id>/<device><id><variant>.png" for the current locale. A phone
     * with shotId "4" gives ".../p4.png", and a New Year tablet with "ocean_sunrise" gives
     * ".../t_ocean_sunrise_ny.png".
     */
    private fun prepareFilePath() {
        val item = ScreenshotLocale.localeItems[shotIndex]
        var path = StringBuilder()
            .append("store_shots")
            .toString()
        val folderName = item.id
        path += ("/" + folderName)
        val myDeviceType = when {
            DeviceType.isTv() -> "tv"
            DeviceType.isTablet -> "t"
            else -> "p"
        }
        val variant = if (NewYearMode.enabled) "_ny" else ""
        val id = shotId
        // Numeric ids follow the device letter directly, while other ids get an underscore so the
        // name stays readable.
        val imagePath = (path + "/"
                + myDeviceType +
                (if (id.toIntOrNull() == null) ("_" + id) else id) +
                variant +
                ".png")
        // The permission request is started from the background thread; its result then drives
        // beginCapture or ends the shot.
        TimeUtils.getBackgroundThread().runOnThread(
            {
                requestPermissionAndSave(imagePath)
            }
        )
    }

    companion object
}
