package notifier

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.compat.getActivityPendingIntent
import app.compat.getBroadcastPendingIntent
import app.core.AnalyticsFacade
import app.core.TimeUtils
import app.debug2.Localizer
import app.main.MainActivityIntents
import app.prompt.Log2
import app.wallpaper.NotificationOptions
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.rain.CancelNotificationReceiver
import yo.notification.rain.CheckAlarmReceiver
import yo.notification.rain.NotificationWorker
import yo.notification.rain.WeatherUpdateWorker

/**
 * The umbrella reminder. Each morning an alarm starts the rain check: the weather worker refreshes
 * the home location's weather, then the notification worker looks for rain in the forecast from
 * now to the evening and, outside the silent hours, posts the reminder, which an alarm removes at
 * the end of the day. Times are the home location's local time.
 */
class WeatherNotifier(private val context: Context) {
    val homeLocation: Location by lazy {
        val location = Location("rainNotification")
        location.select("#home")
        location
    }

    private var started = false
    private var working = false

    fun start() {
        started = true
        // the switch in the notification settings sets or clears the morning alarm
        YoModel.options.onChange.add(EventListener<Event2?> { scheduleNextCheck() })
        scheduleNextCheck()
    }

    /**
     * The morning alarm: starts the check and sets the next morning's alarm.
     */
    fun check() {
        Log2.info(TAG, "check: working=$working")
        if (!NotificationOptions.rainOption.isEnabled) return
        if (!working) enqueueRainCheck(0)
        scheduleNextCheck()
    }

    fun setWorking(value: Boolean) {
        working = value
    }

    /** Today's check time has passed with no check since. */
    fun isAlarmDue(): Boolean {
        val timeZone = homeTimeZone() ?: return false
        val now = TimeUtils.currentTimeMillis()
        val checkTimeGmt = TimeUtils.localToGmt(TimeUtils.timeAtHour(TimeUtils.gmtToLocal(now, timeZone), CHECK_HOUR), timeZone)
        return now >= checkTimeGmt && GeneralOptions.lastRainCheckGmt < checkTimeGmt
    }

    /** The home location's morning: from the check hour until noon. */
    fun isTimeForCheck(): Boolean {
        val hour = homeLocalHour() ?: return false
        return hour >= CHECK_HOUR && hour < 12f
    }

    /** No reminder is posted at night. */
    fun isSilenceTime(): Boolean {
        val hour = homeLocalHour() ?: return true
        return hour < SILENCE_END_HOUR || hour >= SILENCE_START_HOUR
    }

    fun scheduleRetry() {
        Log2.info(TAG, "scheduleRetry")
        enqueueRainCheck(RETRY_DELAY_MS)
    }

    /**
     * Looks for rain in the home forecast between now and the evening; posts the reminder when
     * there is some. The check is recorded either way.
     */
    fun performRainCheck() {
        val timeZone = homeTimeZone() ?: return
        val now = TimeUtils.currentTimeMillis()
        GeneralOptions.lastRainCheckGmt = now
        val endGmt = TimeUtils.localToGmt(TimeUtils.timeAtHour(TimeUtils.gmtToLocal(now, timeZone), EVENING_HOUR), timeZone)
        val rainAt = homeLocation.weather.forecast.forecastIntervals.firstOrNull { interval ->
            interval.end > now && interval.start < endGmt && interval.weather.sky.precipitation.isRain
        }
        Log2.info(TAG, "performRainCheck: rain=${rainAt != null}")
        if (rainAt == null || isSilenceTime()) return
        showNotification()
        scheduleNotificationCancel(TimeUtils.localToGmt(TimeUtils.timeAtHour(TimeUtils.gmtToLocal(now, timeZone), 23.99f), timeZone))
    }

    /**
     * The debug menu's test: posts the reminder now, whatever the forecast and the hour.
     */
    fun sendRainTest() {
        Log2.info(TAG, "sendRainTest")
        showNotification()
    }

    private fun homeTimeZone(): Float? = homeLocation.info?.timeZone

    private fun homeLocalHour(): Float? {
        val timeZone = homeTimeZone() ?: return null
        return TimeUtils.getHoursOfDay(TimeUtils.gmtToLocal(TimeUtils.currentTimeMillis(), timeZone))
    }

    private fun enqueueRainCheck(delayMs: Long) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val weatherRequest = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(Data.Builder().putString("reason", "rainCheck").build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        val notificationRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()
        // The notification worker runs only once the weather update has succeeded.
        WorkManager.getInstance(context)
            .beginUniqueWork("rain_check", ExistingWorkPolicy.REPLACE, weatherRequest)
            .then(notificationRequest)
            .enqueue()
    }

    private fun scheduleNextCheck() {
        if (!started) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.packageName)
        val pendingIntent = getBroadcastPendingIntent(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        if (!NotificationOptions.rainOption.isEnabled) {
            alarmManager.cancel(pendingIntent)
            return
        }
        val timeZone = homeTimeZone() ?: return
        val now = TimeUtils.currentTimeMillis()
        var checkTimeGmt = TimeUtils.localToGmt(TimeUtils.timeAtHour(TimeUtils.gmtToLocal(now, timeZone), CHECK_HOUR), timeZone)
        if (checkTimeGmt <= now) checkTimeGmt += TimeUtils.MILLI_SECONDS_IN_DAY
        alarmManager.set(AlarmManager.RTC_WAKEUP, checkTimeGmt, pendingIntent)
    }

    private fun showNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "warnings"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, Localizer.translate("Warnings"), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = MainActivityIntents.createMainIntent(context)
        // ActivityInput tells the reminder's opening by this category (and opens the home as "#home")
        intent.addCategory("rain_notification")
        intent.putExtra("locationId", homeLocation.resolvedId)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_yowindow_transparent)
            .setContentTitle(Localizer.translate("Umbrella reminder"))
            .setContentText(Localizer.translate("Rain is expected today"))
            .setAutoCancel(true)
            .setContentIntent(getActivityPendingIntent(context, 36, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        // Id 32 is the one CancelNotificationReceiver removes.
        manager.notify(32, builder.build())
        AnalyticsFacade.logEvent("rain_notification", null)
    }

    private fun scheduleNotificationCancel(timeGmt: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        val pendingIntent = getBroadcastPendingIntent(context, 39, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        alarmManager.set(AlarmManager.RTC, timeGmt, pendingIntent)
    }

    companion object {
        private const val TAG = "WeatherNotifier"
        private const val CHECK_HOUR = 7f
        private const val EVENING_HOUR = 21f
        private const val SILENCE_START_HOUR = 22f
        private const val SILENCE_END_HOUR = 6f
        private const val RETRY_DELAY_MS = 15 * 60 * 1000L
    }
}
