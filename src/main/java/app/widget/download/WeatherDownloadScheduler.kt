/*
 * Keeps the WorkManager weather-download jobs tagged "weather_download" in line with what
 * currently needs weather. start refreshes once, then subscribes to notification state, resume
 * signals, widget changes, settings updates and option changes, and each of these refreshes again.
 * A refresh builds the wanted set of location/request jobs from the host state and the widget
 * list, cancels unfinished tagged work outside that set, and passes every wanted job to
 * WeatherDownloadWorker.enqueue. It also records in two public flags whether the home location
 * needs current and forecast downloads. Each refresh blocks on WorkManager futures on the calling
 * thread.
 */
package app.widget.download

import android.annotation.TargetApi
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.compat.DeviceUtils
import app.core.CrashReporter
import app.core.Logger
import app.host2.HostApp
import app.prompt.Log2
import app.wallpaper.NotificationOptions
import java.util.UUID
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.host.work.WeatherDownloadWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Weather download scheduler using WorkManager
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class WeatherDownloadScheduler {

    /**
     * Only controllerListener changes this; it starts true, so everything is scheduled until the
     * first settings update says otherwise.
     */
    private var enabled: Boolean = true
    /**
     * Current weather download is scheduled for the home location
     */
    var isCurrentDownload:Boolean = false
        private set

    /**
     * Forecast download is scheduled for the home location
     */
    var isForecastDownload:Boolean = false
        private set

    private val notificationListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            Log2.info("onOngoingNotificationSwitch(), b=${HostApp.getInstance().isLaunched}")
            doRefresh()
        }
    }

    // the host's resume signal carries no event
    private val wallpaperListener = object: EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            Log2.info("onWallpaperInstalledSwitch(), b=${HostApp.getInstance().hasResumedActivities()}")
            doRefresh()
        }
    }

    private val widgetListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            Log2.info("onWidgetInfosChange()")
            doRefresh()
        }
    }

    private val controllerListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val settings = HostApp.getInstance().settings
            // Downloads are disabled only when both conditions hold; if either one is false,
            // enabled becomes true again.
            val backgroundDownloadForbidden = settings.isBackgroundDownloadForbidden() && settings.getBoolean("disable_job_controller_if_aggressive_background_download_allowed")
            enabled = !backgroundDownloadForbidden
            doRefresh()
        }
    }

    private val modelListener = object: EventListener<Event2> {
        override fun onEvent(event: Event2) {
            doRefresh()
        }
    }

    fun start() {
        doRefresh()

        val model = HostApp.getInstance().model
        val app = HostApp.getInstance()
        app.ongoingNotificationController.stateChanged.add(notificationListener)
        app.resumeSignals.add(wallpaperListener)
        model.widget.changeNotifier.add(widgetListener)
        app.settings.updateSignal.add(controllerListener)
        YoModel.options.onChange.add(modelListener)
    }

    private fun doRefresh() {
        val workManager = WorkManager.getInstance(HostApp.getInstance().context)
        val lm = HostApp.getInstance().model.locationManager
        // One tag query serves both branches; get() below blocks until WorkManager answers.
        val workInfosFuture = workManager.getWorkInfosByTag("weather_download")
        // When disabled, all unfinished work, running or queued, is cancelled, and nothing
        // new is started.
        if (!enabled) {
            for (info in workInfosFuture.get()) {
                if (!info.state.isFinished) workManager.cancelWorkById(info.id)
            }
            return
        }

        val model = HostApp.getInstance().model


        // Keyed by uniqueName ("locationId/requestId"), so a location needed by several clients
        // gets one job, and the first client to add a key keeps its clientItem.
        val workMap = HashMap<String, WorkKey>()

        val ongoing = HostApp.getInstance().isLaunched
        val wallpaperInstalled = HostApp.getInstance().hasResumedActivities()

        // The flags are recomputed from scratch on every refresh, so a client that went away
        // clears them.
        isCurrentDownload = false
        isForecastDownload = false

        if (ongoing || wallpaperInstalled) {
            // When both hold, wallpaper wins over notification; the throw cannot be reached
            // because the enclosing if already requires one of them.
            val clientItem = if (wallpaperInstalled) "wallpaper" else if (ongoing) "notification" else throw IllegalStateException("Unexpected clientItem")
            isCurrentDownload = true
            // Home entries go in before the widget loop, so a widget whose resolved id equals the
            // home id finds this key and keeps clientItem "wallpaper" or "notification" instead of
            // "widget".
            val workKey = WorkKey(lm.resolveHomeId(), "current", clientItem)
            workMap[workKey.uniqueName] = workKey
            if (NotificationOptions.isForecastEnabled()) {
                isForecastDownload = true
                val workKey = WorkKey(lm.resolveHomeId(), "forecast", clientItem)
                workMap[workKey.uniqueName] = workKey
            }
        }

        val widget = model.widget
        val widgets = widget.widgets()
        val n = widgets.size
        for (i in 0 until n) {
            val info = widgets[i]
            // Only a widget whose raw id is literally "#home" counts toward the home flags; this
            // local shadows the property, hence this.isCurrentDownload below.
            val isCurrentDownload = "#home" == info.locationId
            if (isCurrentDownload) {
                this.isCurrentDownload = true
            }
            val locationId = lm.resolveId(LocationId.normalizeId(info.locationId))
            // An unresolvable id throws here and aborts the whole refresh, before any work is
            // cancelled or enqueued.
            checkNotNull(locationId)
            var uniqueName = locationId + "/current"
            var key = workMap[uniqueName]
            if (key == null) {
                key = WorkKey(locationId, "current", "widget")
                workMap[uniqueName] = key
            }
            // these widget types also need a forecast download
            if (info.providerId == 3 || info.providerId == 6) {
                if (isCurrentDownload) {
                    isForecastDownload = true
                }
                uniqueName = locationId + "/forecast"
                key = workMap[uniqueName]
                if (key == null) {
                    key = WorkKey(locationId, "forecast", "widget")
                    workMap[uniqueName] = key
                }
            }
        }
        // IDs of work already filed under a wanted unique name are collected so that work is kept.
        val existingWorkIdSet = LinkedHashSet<UUID>()
        for (workKey in workMap.values) {
            val future = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.buildWorkName(workKey.locationId, workKey.requestId))
            for (info in future.get()) {
                existingWorkIdSet.add(info.id)
            }
        }

        // Any unfinished tagged work outside the wanted set is cancelled, for example a job for a
        // widget that was removed.
        for (info in workInfosFuture.get()) {
            if (!existingWorkIdSet.contains(info.id) && !info.state.isFinished) {
                workManager.cancelWorkById(info.id)
                Logger.info("work cancelled $info")
            }
        }

        if (DeviceUtils.isLollipopOrLater) {
            // Every wanted key is passed to enqueue, whether or not work already exists under its
            // name.
            for (workKey in workMap.values) {
                val info = LocationInfoCollection.getOrNull(workKey.locationId)
                // A key whose location has no LocationInfo is reported with its three fields as
                // crash keys and skipped; the remaining keys are still enqueued.
                if (info == null) {
                    CrashReporter.setStringKey("locationId", workKey.locationId)
                    CrashReporter.setStringKey("clientItem", workKey.clientItem)
                    CrashReporter.setStringKey("requestId", workKey.requestId)
                    CrashReporter.recordException(IllegalStateException("info not found, background download skipped"))
                    continue
                }
                WeatherDownloadWorker.enqueue(workKey.locationId, workKey.requestId, workKey.clientItem)
            }
        }
    }

    /**
     * In this file requestId is "current" or "forecast", and clientItem names the client that
     * added the key.
     */
    private class WorkKey (
        val locationId: String,
        val requestId: String,
        val clientItem: String
    ) {
        val uniqueName: String
            get() = locationId + "/" + requestId
    }
}
