/*
 * Decides once a day whether tomorrow's forecast for the home location differs sharply from
 * today's at the same hours and, if so, posts a high-priority notification. start() subscribes to
 * TV status, options and location-manager events, which feed updateEnabledState; that either
 * cancels all outputs or sets an exact alarm for a random moment between 13:00 and 15:00 home
 * time. onAlarm enqueues a weather-update worker chained to a notification worker.
 * performTemperatureLeapCheck applies the gates in isLeapCheckAllowed, compares rounded
 * temperatures with a threshold, posts the notification with a next-night cancel alarm, and stamps
 * the check time so the next alarm lands on a later day.
 */
package app.time.range

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.compat.AlarmCompat
import compat.NotificationChannels
import app.compat.getActivityPendingIntent
import app.compat.getBroadcastPendingIntent
import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.time.Clock
import app.core.CrashReporter
import app.check.Assertions
import app.host2.HostApp
import app.debug2.Localizer
import app.main.MainActivityIntents
import app.wallpaper.NotificationOptions
import app.prompt.DisplayFlags
import app.prompt.Log2
import app.prompt.SystemContext
import app.style.RemoteViewStyler
import app.notify.ThemeColors
import app.core.TimeUtils
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.weather.WeatherInterval
import yo.notification.temperatureleap.CancelNotificationReceiver
import yo.notification.temperatureleap.CheckAlarmReceiver
import yo.notification.temperatureleap.NotificationWorker
import yo.notification.temperatureleap.WeatherUpdateWorker

/**
 * Most entry points depend on started: before start() scheduleNextCheck and onAlarm return early,
 * isLeapCheckAllowed gives false, and refreshHomeSelection and enqueueLeapWorkers throw.
 */
class TemperatureLeapNotificationController(myContext: Context) {
    private val context: Context
    /**
     * Built on first use, so locationManager, which init assigns after creating this lazy, is
     * already set when the block runs; it starts on the "#home" selection, and
     * refreshHomeSelection may point it at another location.
     */
    private val home: Lazy<Location>
    private val locationManager: LocationManager
    private val handler: Handler
    private val initialFlag: Boolean
    /**
     * Snapshot of the manager's fixed home id taken in start(); onLocationManagerChange compares
     * against it so that it schedules only when a fixed home first appears.
     */
    private var fixedHomeId: String? = null
    private var started = false
    private var controllerEnabled = false
    /**
     * Set by refreshHomeSelection. While true, isLeapCheckAllowed passes without its other gates,
     * silence hours don't apply, the threshold drops to 1 and no check time is stored; it is
     * cleared 5 seconds after a check ends without error.
     */
    private var leapCheckPending = false
    /**
     * When true, the first-run stamp is skipped, isCheckedToday reports false and silence hours
     * never apply.
     */
    private var isTv = false
    /**
     * Any options change re-evaluates the enabled switch through this listener.
     */
    private val locationEventHandle: EventListener<Event2>

    init {
        context = myContext
        home = lazy {
            val result = Location(locationManager, "temperatureNotification")
            result.select("#home")
            result
        }
        locationManager = HostApp.getInstance().model.locationManager
        handler = SystemContext.getInstance().handler
        initialFlag = BuildConfig.leapInitialState
        // Options.onChange dispatches null events.
        locationEventHandle = EventListener<Event2?> { updateEnabledState() }
    }

    /**
     * Builds a custom-layout notification coloured from the notification theme and posts it under
     * the fixed id 33, so a later leap replaces an earlier one and cancelNotification removes it.
     * Tapping it opens the main screen with the home id and the leap's time as extras.
     */
    private fun showLeapNotification(leap: TemperatureLeap) {
        Log2.info(TAG, "showLeapNotification: " + leap)
        val channelName = Localizer.translate("Sudden warming or cooling")
        val channel = "temperature_notification"
        NotificationChannels.createChannel(context, channel, channelName, null, NotificationManager.IMPORTANCE_HIGH)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, channel)
        var contentView: RemoteViews
        builder.setAutoCancel(true)
        builder.setChannelId(channel)
        builder.setWhen(leap.getWhenMillis())
        contentView = RemoteViews(context.getPackageName(), R.layout.temperature_leap_notification)

        val theme = ThemeColors.forTheme(NotificationOptions.theme)
        val backgroundColor = theme.backgroundColor
        if (backgroundColor != null) {
            RemoteViewStyler.setBackgroundTint(contentView, R.id.background, backgroundColor)
        }
        // The leading icon is hidden on Android 12 and later; on older versions it shows the
        // leap's icon and tint.
        val showIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
        RemoteViewStyler.setViewVisible(contentView, R.id.icon, showIcon)
        if (showIcon) {
            contentView.setImageViewResource(R.id.icon, leap.getIconRes())
            RemoteViewStyler.setColorFilter(contentView, R.id.icon, leap.getIconColor())
        }
        contentView.setTextViewText(R.id.top, leap.getTitle())
        val topColor = theme.textColor
        if (topColor != null) {
            contentView.setTextColor(R.id.top, topColor)
        }
        val mainIntent = MainActivityIntents.createMainIntent(context)
        mainIntent.addCategory("temperature_leap_notification")
        mainIntent.putExtra("locationId", locationManager.resolveHomeId())
        mainIntent.putExtra("time", leap.getTime())
        // Request code 37 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
        // refreshed on each post.
        builder.setContentIntent(getActivityPendingIntent(context, 37, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        contentView.setTextViewText(R.id.bottom, leap.getText())
        val bottomColor = theme.accentColor
        if (bottomColor != null) {
            contentView.setTextColor(R.id.bottom, bottomColor)
        }
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setContentTitle(leap.getTitle())
        builder.setContentText(leap.getText())
        builder.setCustomContentView(contentView)
        val notification = builder.build()
        val id = 33
        manager.notify(id, notification)
        AnalyticsFacade.logEvent("temperature_leap_notification", null)
    }

    /**
     * check(started) throws IllegalStateException before start(). The weather worker waits 1
     * second, needs a connected network and retries with exponential backoff starting at 5
     * minutes; the notification worker runs only after it succeeds.
     */
    private fun enqueueLeapWorkers() {
        check(started) { "Check failed." }
        val workManagerTag = "temperature_change_check"
        val delaySec = 1L
        val weatherReason = "temperatureLeapCheck"
        Log2.infoFormat(
            TAG, "enqueue: after %d sec", delaySec
        )

        val workManager: WorkManager = WorkManager.getInstance(context)

        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val weatherInputData: Data = Data.Builder()
            .putString("reason", weatherReason)
            .build()

        val workRequest1: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setInitialDelay(delaySec * 1000.0.toLong(), TimeUnit.MILLISECONDS) //Set Constraints
                .setConstraints(constraints) //Set Input Data
                .setInputData(weatherInputData) //Setting a backoff on case the work needs to retry
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    5,
                    TimeUnit.MINUTES
                )
                .build()

        val workRequest2: OneTimeWorkRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
            .build()

        // With KEEP, a new chain is dropped while one under this name is still unfinished;
        // refreshHomeSelection cancels the name first so that its chain is not lost.
        workManager
            .beginUniqueWork(workManagerTag, ExistingWorkPolicy.KEEP, workRequest1)
            .then(workRequest2)
            .enqueue()
    }


    /**
     * Acts only when the option differs from controllerEnabled, so repeated option events do
     * nothing; each branch updates controllerEnabled itself.
     */
    private fun updateEnabledState() {
        val value = NotificationOptions.temperatureLeap.isEnabled
        if (controllerEnabled == value) {
            return
        }
        if (!value) {
            onControllerDisabled()
        } else {
            onControllerEnabled()
        }
    }

    private fun validateNextCheckTime(value: Long) {
        val lastCheckTimeGmt = GeneralOptions.lastTemperatureLeapCheckGmt
        val ok = TimeUtils.getDayIndex(lastCheckTimeGmt) != value
        Assertions.assertTrue(ok, "Invalid next check time")
        if (!ok) {
            CrashReporter.setStringKey("last_check_at", formatTime(lastCheckTimeGmt))
            CrashReporter.setStringKey("next_check_at", formatTime(value))
            CrashReporter.recordException(Exception("Invalid next check time"))
        }
        // A last-check day index later than the alarm's is only logged, as a sign that the device
        // clock moved back.
        val lastCheckDayOfWeek = TimeUtils.getDayIndex(lastCheckTimeGmt)
        val nextCheckDayOfWeek = TimeUtils.getDayIndex(value)
        if (lastCheckDayOfWeek > nextCheckDayOfWeek) {
            Log2.info(TAG, "validateNextCheckTimeGmt: seems that user changed the time on device")
        }
    }

    /**
     * Sets a non-waking RTC alarm for CancelNotificationReceiver at 01:00 home time on the day
     * after the current home date, converted to GMT with the home time zone. Example: home time
     * 22:10 on the 5th gives the 5th plus a day, whose day start plus 1 hour is 01:00 on the 6th.
     * Request code 38 reuses one PendingIntent, so a new call replaces the pending alarm.
     */
    private fun scheduleNotificationCancel() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val cancelNotificationIntent = Intent(context, CancelNotificationReceiver::class.java)
        val id = 38
        val pendingIntent = getBroadcastPendingIntent(
            context,
            id,
            cancelNotificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val timeMs = getHomeTimeMillis()
        val dayAt1MoscowMs = TimeUtils.localToGmt(
            TimeUtils.startOfDay(timeMs + TimeUtils.MILLI_SECONDS_IN_DAY) + 1 * TimeUtils.MILLI_SECONDS_IN_HOUR,
            getHomeLocationInfo().timeZone
        )
        if (BuildConfig.DEBUG) {
            val cancelAt =
                dayAt1MoscowMs - System.currentTimeMillis()
            Log2.info(
                TAG,
                "scheduleNotificationCancel: after " + TimeUtils.formatDuration(cancelAt)
            )
        }

        alarmManager[AlarmManager.RTC, dayAt1MoscowMs] = pendingIntent
    }

    /**
     * The request code, component and package are the same on every call, so scheduleNextCheck and
     * cancelCheckAlarm address one PendingIntent: setting it again replaces the pending alarm, and
     * cancel removes it.
     */
    private fun createCheckAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.getPackageName())
        return getBroadcastPendingIntent(
            context,
            41, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * The trigger time is a device wall-clock instant from computeNextCheckTime; validation runs
     * after the alarm is set and only reports.
     */
    fun scheduleNextCheck() {
        Log2.info(TAG, "scheduleNextCheck")
        assertNotTv()
        if (!started) {
            return
        }
        val alarmTimeGmt = computeNextCheckTime()
        val intent = createCheckAlarmIntent(context)
        AlarmCompat.setExactAlarm(context, alarmTimeGmt, intent)
        validateNextCheckTime(alarmTimeGmt)
    }

    /**
     * Renders a GMT instant in home local time for crash keys, or "??" when formatting gives null.
     */
    private fun formatTime(timeGmt: Long): String {
        val time = TimeUtils.gmtToLocal(timeGmt, getHomeLocationInfo().timeZone)
        return TimeUtils.formatGmt(time) ?: "??"
    }

    private fun cancelNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(33)
    }

    private fun cancelCheckAlarm() {
        val intent = createCheckAlarmIntent(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(intent)
    }

    /**
     * Stamping now makes isCheckedToday true, so computeNextCheckTime picks the next day's
     * 13:00–15:00 window.
     */
    private fun recordCheckAndReschedule() {
        GeneralOptions.lastTemperatureLeapCheckGmt = Clock.currentTimeMillis()
        scheduleNextCheck()
    }

    /**
     * Returns null without a home time zone, or when no interval of tomorrow pairs with readable
     * temperatures 24 hours earlier. Scanning in time order, it replaces the kept pair whenever
     * the new absolute change is not at most the kept pair's valueDelta.
     */
    private fun findTemperatureLeap(): IntervalValue? {
        val home = getHomeLocation()
        val timeZone: Float = home.info?.timeZone ?: return null
        val tomorrow = TimeUtils.localNow(timeZone) + TimeUtils.MILLI_SECONDS_IN_DAY
        // compare tomorrow from 6:00 until the end of the day with the same time a day earlier
        val startHour = 6f
        val endHour = 23.99f
        val startTime1 = TimeUtils.timeAtHour(tomorrow, startHour)
        val endTime1 = TimeUtils.timeAtHour(tomorrow, endHour)
        val startTimeGmt1 = TimeUtils.localToGmt(startTime1, timeZone)
        val endTimeGmt1 = TimeUtils.localToGmt(endTime1, timeZone)
        val forecast = home.weather.forecast
        var firstIntervalIndex = forecast.findForecastPointIndexForGmt(startTimeGmt1)
        // A start lookup of -1 falls back to the first interval; an end lookup of -1 makes the
        // range empty, so the result is null.
        if (firstIntervalIndex == -1) {
            firstIntervalIndex = 0
        }
        val lastIntervalIndex = forecast.findForecastPointIndexForGmt(endTimeGmt1)
        val intervals: List<WeatherInterval> = forecast.forecastIntervals
        var leap: IntervalValue? = null
        for (i in firstIntervalIndex..lastIntervalIndex) {
            val interval = intervals[i]
            val time = interval.start
            // Each interval is paired with the one that covers the same instant a day earlier,
            // i.e. today at the same hour.
            val yesterdayTime = time - TimeUtils.MILLI_SECONDS_IN_DAY
            val yesterdayInterval = forecast.findForecastIntervalForGmt(yesterdayTime)
            if (yesterdayInterval == null) {
                continue
            }
            val startValue = TemperatureReader.getTemperature(yesterdayInterval)
            if (startValue == null) {
                continue
            }
            val endValue = TemperatureReader.getTemperature(interval)
            if (endValue == null) {
                continue
            }
            if (leap == null || !(abs(endValue - startValue) <= leap.valueDelta)) {
                leap = IntervalValue(time, endValue, yesterdayTime, startValue)
            }
        }
        return leap
    }

    private fun getHomeTimeMillis(): Long {
        return getHomeLocationInfo().time
    }

    fun getHomeLocation(): Location {
        return home.value
    }

    private fun getHomeLocationInfo(): LocationInfo {
        return LocationInfoCollection.get(locationManager.resolveHomeId())
    }

    /**
     * Picks a target in home local time, then applies the same gap to the device clock. If today
     * is unchecked and the hour is before 13, it targets 13:00 plus a random 0–2 h; at hours 13
     * and 14 it targets 10 seconds from now. When today is checked, or from hour 15 on, it targets
     * tomorrow 13:00 plus a random 0–2 h. Example: home 09:30, unchecked, random 40 min: target
     * 13:40, a gap of 4 h 10 min added to System.currentTimeMillis().
     */
    private fun computeNextCheckTime(): Long {
        var nextCheckAt: Long
        val timeMs = getHomeTimeMillis()
        val time = TimeUtils.getHoursOfDay(timeMs).toLong()
        nextCheckAt = if (!isCheckedToday() && time < 15) {
            if (13 <= time && time < 15) {
                timeMs + (10 * TimeUtils.MILLI_SECONDS_IN_SEC)
            } else {
                TimeUtils.startOfDay(timeMs) + 13 * TimeUtils.MILLI_SECONDS_IN_HOUR + (Math.random() * 2 * TimeUtils.MILLI_SECONDS_IN_HOUR).toLong()
            }
        } else {
            TimeUtils.startOfDay(timeMs + TimeUtils.MILLI_SECONDS_IN_DAY) + 13 * TimeUtils.MILLI_SECONDS_IN_HOUR + (Math.random() * 2 * TimeUtils.MILLI_SECONDS_IN_HOUR).toLong()
        }
        val nextGapMillis = nextCheckAt - timeMs
        val nextAtMillis = System.currentTimeMillis() + nextGapMillis
        if (BuildConfig.DEBUG) {
            Log2.info(
                TAG,
                "getNextCheckAlarmTimeGmt: " + "now=" + TimeUtils.formatGmt(timeMs) + " nextCheckAt=" + TimeUtils.formatGmt(
                    nextCheckAt
                ) + ", alarmGmt=" + TimeUtils.formatGmt(nextAtMillis)
            )
        }
        return nextAtMillis
    }

    /**
     * On the first run the stored time is 0; stamping it with now makes isCheckedToday true, so
     * the first alarm lands on the next day.
     */
    private fun initLastCheckIfNeeded() {
        if (isTv) {
            return
        }
        if (GeneralOptions.lastTemperatureLeapCheckGmt == 0L) {
            GeneralOptions.lastTemperatureLeapCheckGmt = Clock.currentTimeMillis()
        }
    }

    /**
     * Compares TimeUtils day indexes of the stored check instant and the device's current instant.
     */
    private fun isCheckedToday(): Boolean {
        if (isTv) {
            return false
        }
        val lastCheckTimeGmt = GeneralOptions.lastTemperatureLeapCheckGmt
        val currentTimeGmt = System.currentTimeMillis()
        return TimeUtils.getDayIndex(lastCheckTimeGmt) == TimeUtils.getDayIndex(currentTimeGmt)
    }

    private fun hasFixedHome(): Boolean {
        return !(locationManager.fixedHomeId == null)
    }

    /**
     * Hours 13 and 14 of home time are open; 15 and later or 12 and earlier are silent, unless a
     * refresh check is pending.
     */
    private fun isSilenceHours(): Boolean {
        if (leapCheckPending) {
            return false
        }
        if (isTv) {
            return false
        }
        val time = TimeUtils.getHoursOfDay(getHomeTimeMillis())
        return time >= 15 || time < 13
    }

    /**
     * Removes all three outputs, which are the posted notification, the check alarm and the worker
     * chain; stop() also ends here.
     */
    private fun onControllerDisabled() {
        Log2.info(TAG, "onControllerDisabled")
        controllerEnabled = false
        cancelNotification()
        cancelCheckAlarm()
        WorkManager.getInstance(context).cancelUniqueWork("temperature_change_check")
    }

    /**
     * Clears any old check alarm first; without a fixed home, nothing is scheduled until
     * onLocationManagerChange sees one appear.
     */
    private fun onControllerEnabled() {
        Log2.info(TAG, "onControllerEnabled")
        controllerEnabled = true
        cancelCheckAlarm()
        if (!hasFixedHome()) {
            Log2.info(TAG, "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    /**
     * Events that are not an Event are ignored.
     */
    private fun onLocationManagerUpdate(e: Event2?) {
        onLocationManagerChange(e as? Event ?: return)
    }

    /**
     * A null status throws. Switching to TV while started stops the controller; leaving TV does
     * not restart it.
     */
    private fun onTvStatusChange(s: Boolean?) {
        val isTv = s ?: throw IllegalStateException("Required value was null.")
        Log2.info(TAG, "onTvStatusChange: isTv=$isTv, started=$started")
        if (!isTv || !started) {
            return
        }
        stop()
    }

    /**
     * Order matters: started is set before updateEnabledState so scheduleNextCheck doesn't return
     * early, fixedHomeId is captured before location events compare against it, and the first-run
     * stamp comes before scheduling so the first alarm moves to the next day.
     */
    fun start() {
        Log2.info(TAG, "start")
        started = true
        DisplayFlags.tvStatusEvent.addFunction(::onTvStatusChange)
        YoModel.options.onChange.add(locationEventHandle)
        fixedHomeId = locationManager.fixedHomeId
        locationManager.onChange.addFunction(::onLocationManagerUpdate)
        initLastCheckIfNeeded()
        updateEnabledState();
    }

    /**
     * Clears started before onControllerDisabled, which sets controllerEnabled to false so a later
     * start() re-enables through updateEnabledState.
     */
    fun stop() {
        Log2.info(TAG, "stop")
        started = false
        DisplayFlags.tvStatusEvent.removeFunction(::onTvStatusChange)
        YoModel.options.onChange.remove(locationEventHandle)
        locationManager.onChange.removeFunction(::onLocationManagerUpdate)
        onControllerDisabled()
    }

    /**
     * Runs an immediate check for the selected location: the home Location is pointed at it,
     * leapCheckPending bypasses the daily gates, and the unique chain is cancelled so KEEP won't
     * drop the new one. Throws before start() and does nothing when the build flag is off.
     */
    fun refreshHomeSelection() {
        check(started) { "Check failed." }
        if (!BuildConfig.homeRefreshEnabled) {
            return
        }
        val selectedLocationId = locationManager.selectedId
        getHomeLocation().select(selectedLocationId)
        leapCheckPending = true
        val workManagerTag = "temperature_change_check"
        WorkManager.getInstance(context).cancelUniqueWork(workManagerTag)
        enqueueLeapWorkers()
    }

    /**
     * Gates in order: started, then a pending refresh (passes at once), enabled, fixed home,
     * silence hours, and once per day. Assertions report a disabled, homeless or already-checked
     * state, but the method still returns false for them.
     */
    fun isLeapCheckAllowed(): Boolean {
        if (!started) {
            return false
        }
        if (leapCheckPending) {
            return true
        }
        val controllerDisabled = !controllerEnabled
        Assertions.assertTrue(!controllerDisabled, "Controller disabled")
        if (controllerDisabled) {
            return false
        }
        val homeNotSet = !hasFixedHome()
        Assertions.assertTrue(!homeNotSet, "Home location NOT set")
        if (homeNotSet) {
            return false
        }
        if (isSilenceHours()) {
            Log2.info(TAG, "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }
        val checked = isCheckedToday()
        Assertions.assertFalse(checked, "Check already performed today")
        return !checked
    }

    /**
     * Before start() this does nothing; on TV the state is only reported, and the workers are
     * still enqueued.
     */
    fun onAlarm() {
        Log2.info(TAG, "onAlarm")
        assertNotTv()
        if (!started) {
            return
        }
        enqueueLeapWorkers()
    }

    /**
     * The event data must be a LocationManagerDelta or the cast throws. Only home deltas with a
     * fixed home count, and scheduling happens only when the fixed home goes from absent at
     * start() to present.
     */
    fun onLocationManagerChange(event: Event) {
        if (!hasFixedHome()) {
            return
        }
        val e = (event as Event).data as LocationManagerDelta
        if (!e.home) {
            return
        }
        Log2.warn(TAG, "onLocationManagerChange: home changed")
        if (fixedHomeId == null && locationManager.fixedHomeId != null) {
            fixedHomeId = locationManager.fixedHomeId
            if (!controllerEnabled) {
                return
            }
            scheduleNextCheck()
        }
    }

    /**
     * A refused check still stamps the check time and calls scheduleNextCheck, which moves the
     * next alarm to the following day.
     */
    fun performTemperatureLeapCheck() {
        assertNotTv()
        val allowed = isLeapCheckAllowed()
        if (!allowed) {
            recordCheckAndReschedule()
            return
        }
        val locationInfo = getHomeLocation().info
        if (locationInfo == null) {
            val ok = BuildConfig.DEBUG
            // Missing location info is logged; the check is recorded and rescheduled.
            Log2.warn(TAG, "performTemperatureLeapCheck: Location info NOT available, debug=$ok")
            recordCheckAndReschedule()
            return
        }
        val interval = findTemperatureLeap()
        val timeZone: Float = locationInfo.timeZone

        val isDebug = BuildConfig.DEBUG
        if (isDebug && interval != null) {
            val startLocalTime = TimeUtils.gmtToLocal(interval.startTime, timeZone)
            val endLocalTime = TimeUtils.gmtToLocal(interval.endTime, timeZone)
            Log2.warn(
                TAG,
                "performTemperatureLeapCheck: found leap at " +
                        TimeUtils.formatGmt(startLocalTime) +
                        " temp = " +
                        interval.endValue +
                        ", today at " +
                        TimeUtils.formatGmt(endLocalTime) +
                        " temp = " +
                        interval.startValue +
                        ", "
            )
        }

        // A refresh check uses threshold 1, so any rounded change of 1 or more notifies; otherwise
        // the host setting applies.
        val defaultValue = HostApp.getInstance().settings.getLong("temperature_leap_threshold").toInt()
        val threshold = if (leapCheckPending) 1 else defaultValue
        val hasLeap = interval != null && isSignificantChange(interval.startValue, interval.endValue, threshold)
        if (hasLeap == false) {
            // A refresh check stores nothing: it restores the "#home" selection and clears the
            // pending flag 5 seconds later through the handler, so the gates stay bypassed until
            // then.
            if (!leapCheckPending) {
                recordCheckAndReschedule()
            } else {
                getHomeLocation().select("#home")
                handler.postDelayed({ leapCheckPending = false }, 5000)
            }
            return
        }
        val builder = TemperatureLeapBuilder()
        builder.setInterval(interval)
        builder.setTitle(getHomeLocation().info?.formatTitle() ?: "")
        builder.setTimeZone(timeZone)
        showLeapNotification(builder.build())
        // The cancel alarm removes this notification at 01:00 home time after the current home
        // date.
        scheduleNotificationCancel()
        if (!leapCheckPending) {
            recordCheckAndReschedule()
        }
        if (leapCheckPending) {
            getHomeLocation().select("#home")
            handler.postDelayed({ leapCheckPending = false }, 5000)
        }
    }

    /**
     * The debug menu's test: posts the notification now for the largest change that the home
     * forecast holds for tomorrow, whatever the threshold, the hour and the day's check.
     */
    fun sendTemperatureLeapTest() {
        val locationInfo = getHomeLocation().info
        val interval = findTemperatureLeap()
        if (locationInfo == null || interval == null) {
            Log2.info(TAG, "sendTemperatureLeapTest: no forecast for tomorrow")
            return
        }
        val builder = TemperatureLeapBuilder()
        builder.setInterval(interval)
        builder.setTitle(locationInfo.formatTitle())
        builder.setTimeZone(locationInfo.timeZone)
        // Unlike performTemperatureLeapCheck, this sets no cancel alarm and stores no check time.
        showLeapNotification(builder.build())
    }

    /**
     * Only reports to the crash reporter; callers carry on unchanged.
     */
    private fun assertNotTv() {
        if (DisplayFlags.isTv) {
            CrashReporter.recordException(IllegalStateException("Leap notification NOT allowed on TV"))
        }
    }

    private val TAG = "TemperatureLeapNotificationController"

    companion object {
        /**
         * Both values are rounded before subtracting, so the test is on whole numbers: 2.4 and 7.6
         * give 2 and 8, delta 6, significant at threshold 6 but not at 7. Rounding can hide a
         * change: 2.6 and 3.4 both give 3, delta 0.
         */
        fun isSignificantChange(
            value1: Float,
            value2: Float,
            threshold: Int
        ): Boolean {
            val round1 = value1.roundToInt()
            val round2 = value2.roundToInt()
            val delta = abs(round2 - round1)
            return delta >= threshold
        }
    }
}
