/*
 * Schedules Remote Config fetches and turns remote keys into app decisions. start() creates an
 * IdleTimer and either fetches at once or waits out the rest of the hour. Every fetch built by
 * createFetchTask stores its attempt time in preferences when it starts. On success it also stores
 * the download time, activates the values and enqueues a null on updateSignal. Because the
 * timestamps are kept in preferences, the schedule carries over between runs.
 */
package app.remoteconfig

import app.core.BuildConfig
import app.core.CrashReporter
import app.holder.DeferredQueue
import prompt.RemoteConfigProvider
import app.prompt.SystemContext
import settings.AppSettings
import app.time.IdleTimer
import app.core.TimeUtils
import kotlin.math.max
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

class RemoteConfigController(@JvmField var remoteConfig: RemoteConfigProvider) {
    /**
     * What updateSignal hands its listeners: an activated config carries no data, so the signal
     * hands null.
     */
    class Event

    /**
     * Receives one null entry after each successful fetch is activated; listeners then read new
     * values through the getters.
     */
    @JvmField
    var updateSignal = DeferredQueue<Event?>()


    companion object {
        // Test mode makes shouldFetch always true, fetches with zero cache expiration, reschedules
        // after 30 seconds and skips the too-frequent fetch report.
        @JvmField
        var testMode = false
        private var fetchIntervalMs: Long = 60 * 60 * 1000L
        // In seconds: (3,600,000 − 300,000) / 1000 = 3300, five minutes below the hourly interval,
        // so an hourly fetch finds the cache older than this.
        private var cacheExpiration: Long = max(0L, (fetchIntervalMs - 5 * 60 * 1000) / 1000)

        private const val downloadKey = "remoteConfigDownloadTimestamp"

        /**
         * Whether the first start may ask for the location permission (remote "onboarding_permissions").
         */
        @JvmField
        val permissionsFlag = Flag("onboarding_permissions")
        private const val downloadAttemptKey = "remoteConfigDownloadAttemptTimestamp"

        // Parsed from the stored attempt string; callers treat 0 as no recorded attempt.
        val lastFetchAttemptTime: Long
            get() {
                val string = SystemContext.getInstance().preferences.getString(
                    downloadAttemptKey,
                    null
                )
                return TimeUtils.parseTime(string)
            }

        val lastDownloadTime: Long
            get() {
                val string = SystemContext.getInstance().preferences.getString(
                    downloadKey,
                    null
                )
                return TimeUtils.parseTime(string)
            }

        /**
         * Whether the config has not been downloaded today
         */
        @JvmStatic
        fun isNotDownloadedToday(): Boolean {
            return !TimeUtils.isToday(lastDownloadTime)
        }

        /**
         * Clears the download attempt time, so the next start fetches the config
         */
        @JvmStatic
        fun resetDownloadTimestamp() {
            // Writing 0 makes shouldFetch() return true on the next start().
            setLastAttemptTime(0)
        }

        // Written by onFetchStarted when any fetch begins, whether or not it later succeeds;
        // apply() saves asynchronously.
        fun setLastAttemptTime(value: Long) {
            val editor = SystemContext.getInstance().preferences.edit()
            editor.putString(
                downloadAttemptKey,
                TimeUtils.formatTimestamp(value))
            editor.apply()
        }

        // Written only by activateConfig, after a successful fetch; isNotDownloadedToday reads it.
        fun setLastDownloadTime(value: Long) {
            val editor = SystemContext.getInstance().preferences.edit()
            editor.putString(
                downloadKey,
                TimeUtils.formatTimestamp(value))
            editor.apply()
        }
    }


    private lateinit var nextDownloadTimer: IdleTimer
    private val timerListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            startFetchIfIdle()
        }
    }

    private fun activateConfig() {
        setLastDownloadTime(TimeUtils.nowGmt())
        remoteConfig.activate()
        updateSignal.enqueue(null)
    }

    /**
     * The delay is the rest of an hour after the last attempt: an attempt 20 minutes ago gives
     * 3,600,000 + (now − 1,200,000) − now = 2,400,000 ms, or 40 minutes.
     */
    private fun scheduleNextDownloadTick() {
        val t = TimeUtils.nowGmt()
        var diff = lastFetchAttemptTime.let {
            if (it != 0L) {
                fetchIntervalMs + it - t
            } else {
                // A missing attempt time is reported, and the full hour is used as the delay.
                CrashReporter.recordException(IllegalStateException("RemoteConfigController.scheduleNextDownloadTick(), lastFetchTime is null"))
                fetchIntervalMs
            }
        }

        if (testMode) {
            diff = 30 * 1000L
        }

        // An overdue attempt, such as one 70 minutes ago giving −600,000, is retried after one
        // minute instead of at once.
        if (diff < 0) {
            diff = 1 * 60 * 1000L
        }

        nextDownloadTimer.setPeriod(diff)
        nextDownloadTimer.reset()
        nextDownloadTimer.start()
    }

    private fun startDownload() {
        createFetchTask().start()
    }

    /**
     * Timer path: a fetch still pending is reported to CrashReporter, yet a new download starts
     * anyway.
     */
    private fun startFetchIfIdle() {
        if (pendingFetchTask != null) {
            CrashReporter.recordException(IllegalStateException("myPendingDownloadTask is not null"))
        }

        startDownload()
    }

    /**
     * Every fetch, including one a caller starts directly, goes through onFetchStarted and
     * onFetchFinished, so the attempt time, pendingFetchTask and activation stay up to date.
     */
    fun createFetchTask(): Task2 {
        val task = remoteConfig.createFetchTask(if (testMode) 0 else cacheExpiration)
        task.onStartSignal.add(object : EventListener<Event2> {
            override fun onEvent(value: Event2) {
                onFetchStarted(task)
            }
        })
        task.onFinishSignal.add(object : EventListener<Event2> {
            override fun onEvent(value: Event2) {
                onFetchFinished(task)
            }
        })
        return task
    }

    /**
     * Set from a fetch's start signal until its finish signal; start() skips fetching while it is
     * set.
     */
    private var pendingFetchTask: Task2? = null

    fun onFetchFinished(task: Task2) {

        pendingFetchTask = null
        // A failed fetch leaves the download time and active values unchanged, but the attempt
        // time written at start still delays the next try.
        if (task.isSuccess()) {
            activateConfig()
        }

        // Rescheduling happens only after start(), so fetches created directly by callers do not
        // start the timer loop.
        if (scheduled) {
            scheduleNextDownloadTick()
        }
    }

    fun onFetchStarted(task: Task2?) {
        // Fetches started less than 50 minutes after the previous attempt are reported in release
        // builds outside test mode; lastFetchAge is the gap in minutes, e.g. 1,800,000 ms gives
        // 30.0.
        val oneMinute = 60 * 1000
        val myMinIntervalBetweenDownloads = 50 * oneMinute
        val newTimeStamp = TimeUtils.nowGmt()
        val lastFetchAttemptTime = RemoteConfigController.lastFetchAttemptTime
        if (lastFetchAttemptTime != 0L) {
            val diff = newTimeStamp - lastFetchAttemptTime
            if (diff < myMinIntervalBetweenDownloads
                && !testMode
                && !BuildConfig.isDebug
            ) {
                CrashReporter.setFloatKey("lastFetchAge", diff.toFloat() / oneMinute.toFloat())
                CrashReporter.recordException(RuntimeException("Remote config is fetched too much frequently"))
            }
        }

        // Written even when the report fires, so scheduling and shouldFetch count from this fetch.
        setLastAttemptTime(newTimeStamp)
        pendingFetchTask = task
    }

    fun getBoolean(key: String): Boolean {
        return remoteConfig.getBoolean(key)
    }

    fun getLong(key: String): Long {
        return remoteConfig.getLong(key)
    }


    fun getReleaseVersionCode(): Long {
        return getLong("release_version_code")
    }

    /**
     * Locked when the switch is on or this build's version code is below the configured one, e.g.
     * build 120 against 125.
     */
    fun isInternetAccessLocked(): Boolean {
        val forThisBuild = AppSettings.DeviceType.versionCode()
        val forVersion = remoteConfig.getLong("internet_access_lock_before_version_code")
        val result = remoteConfig.getBoolean("internet_access_lock") || forThisBuild < forVersion
        return result
    }

    fun getString(key: String): String? {
        val result = remoteConfig.getString(key)
        // For the Huawei store, a month_sku value of "unlimited_monthly" is swapped for
        // "unlimited_monthly_fixed"; every other key and value passes through.
        return if ("month_sku" == key && "unlimited_monthly" == result && YoModel.store == Store.HUAWEI) {
            "unlimited_monthly_fixed"
        } else result
    }

    /**
     * Download timeout on user entrance in milliseconds, or -1
     */
    fun getDownloadTimeoutMs(requestId: String): Long {
        // Only "current" and "forecast" are accepted; any other id is recorded and throws.
        if (requestId != "current" && requestId != "forecast") {
            CrashReporter.setStringKey("requestId", requestId)
            throw IllegalStateException("Unexpected requestId")
        }

        // The key is built from the id, e.g. "forecast_download_on_user_entrance_timeout_sec".
        val timeoutSec = getLong( "${requestId}_download_on_user_entrance_timeout_sec")
        // Outside debug builds, any value under 300 seconds, −1 included, is reported and −1
        // returned; 600 seconds would give 600,000 ms.
        if (timeoutSec < 5 * 60 && (!BuildConfig.isDebug)) {
            CrashReporter.setLongKey("timeoutSec", timeoutSec)
            CrashReporter.recordException(IllegalStateException("timeoutSec is less than expected, skipped"))
            return -1
        }

        return if (timeoutSec != -1L) timeoutSec * 1000 else -1L
    }

    fun isBackgroundDownloadForbidden(): Boolean {
        val forVersion =
            remoteConfig.getLong("aggressive_background_download_forbidden_since_android_api")
        val deviceType = AppSettings.DeviceType
        if (!deviceType.isSdkKnown()) {
            // Unknown SDK version, background download is forbidden
            return true
        }
        val forThisBuild = deviceType.apiLevel().toLong()
        // Forbidden when the device API level is below the configured one, e.g. API 28 against 29.
        return forThisBuild < forVersion
    }


    /**
     * Indicates whether it is time to fetch the config.
     */
    fun shouldFetch(): Boolean {
        val nowMs = TimeUtils.nowGmt()
        val lastFetchTimestamp = lastFetchAttemptTime
        // True when no attempt is recorded, the last attempt is more than an hour old, or test
        // mode is on.
        return lastFetchTimestamp == 0L
                || nowMs - lastFetchTimestamp > fetchIntervalMs
                || testMode
    }

    /**
     * Indicates if the installed version of the app is so old that can't be supported anymore.
     */
    fun isMandatoryUpdateRequired(): Boolean {
        return AppSettings.DeviceType.versionCode() < getLong("mandatory_version_code")
    }

    fun isOutdated(): Boolean {
        return AppSettings.DeviceType.versionCode() < getReleaseVersionCode()
    }

    /**
     * Returns true if this weather may be downloaded in background.
     */
    fun isBackgroundWeatherAllowed(weather: String?): Boolean {
        val toMatch = getString("limit_background_weather") ?: return false
        if ("all" == toMatch) return true
        if (weather == null) return false
        // Allowed if the weather contains any of the listed values
        val values = toMatch.split("|").toTypedArray()
        return values.any { weather.contains(it) }
    }

    private var scheduled = false
    fun start() {
        scheduled = true
        // The timer is created here, so scheduleNextDownloadTick must not run before start().
        nextDownloadTimer = IdleTimer(60 * 60 * 1000L, 1)
        nextDownloadTimer.event.add(timerListener)
        // When a fetch is due but one is already running, start returns without scheduling; that
        // fetch's finish reschedules because scheduled is already true.
        if (shouldFetch()) {
            if (pendingFetchTask != null) return
            startDownload()
        } else {
            scheduleNextDownloadTick()
        }
    }

    fun shouldShowPostSplashInterstitial(): Boolean {
        val result = getBoolean("post_splash_interstitial")
        // Shown only when the switch is on and the session count has reached the minimum, e.g. 3
        // sessions against a minimum of 3.
        val count = GeneralSettings.getActivitySessionCount()
        val min = getLong("psi_minimal_launch_count")
        return result && count >= min
    }

    /**
     * A remote config switch.
     */
    class Flag(private val key: String) {
        /**
         * Reads through YoModel.remoteConfig on every call, not through any particular controller
         * instance.
         */
        fun isEnabled(): Boolean = YoModel.remoteConfig.getBoolean(key)
    }
}
