/*
 * Typed getters and setters for single values stored under fixed string keys in YoModel.settings,
 * plus generic key-based accessors. Timestamps are stored as strings, written with
 * TimeUtils.formatTimestamp and read back with TimeUtils.parseTime, while counters and flags use
 * the native Long, Int and Boolean accessors. Several setters go through setString or setBoolean
 * on this object rather than calling YoModel.settings directly, so a null string removes its key
 * instead of storing a value. Apart from the check-interval constant, nothing is cached here and
 * every call reads or writes the settings store.
 */
package yo.lib.mp.model.options

import app.core.BuildConfig
import app.core.TimeUtils

import yo.lib.mp.model.YoModel

/**
 * General settings kept in YoModel.settings, apart from the options tree.
 */
object GeneralSettings {
    // 10 seconds, 1 day or 30 days
    @JvmField
    val NEW_LANDSCAPES_CHECK_INTERVAL_MS: Long = when {
        // The debug check comes first, so a build that is both debug and beta gets the 10000 ms
        // interval. The other values work out as 24*3600*1000 = 86400000 and 30*86400000 =
        // 2592000000.
        BuildConfig.isDebug -> 10000L
        BuildConfig.isBeta -> 86400000L
        else -> 2592000000L
    }

    /**
     * The value is kept as formatted text rather than a raw Long, so it must be written through
     * the paired setter for parseTime to read it back.
     */
    @JvmStatic
    fun getNextFilesPurgeGmt() = TimeUtils.parseTime(YoModel.settings.getString("nextFilesPurgeGmt"))

    @JvmStatic
    fun setNextFilesPurgeGmt(value: Long) {
        this.setString("nextFilesPurgeGmt", TimeUtils.formatTimestamp(value))
    }

    @JvmStatic
    fun getAppDestroyTimestamp() = TimeUtils.parseTime(YoModel.settings.getString("appDestroyTimestamp"))

    @JvmStatic
    fun setAppDestroyTimestamp(value: Long) {
        this.setString("appDestroyTimestamp", TimeUtils.formatTimestamp(value))
    }

    @JvmStatic
    fun getActivityStopTimestamp() = TimeUtils.parseTime(YoModel.settings.getString("activity_stop_timestamp"))
    @JvmStatic
    fun setActivityStopTimestamp(value: Long) {
        this.setString("activity_stop_timestamp", TimeUtils.formatTimestamp(value))
    }

    @JvmStatic
    fun getLaunchCount(): Long {
        // Defaults to 0 when the key has never been written, so the first launch reads 0.
        return YoModel.settings.getLong("launchCount", 0)
    }

    @JvmStatic
    fun setLaunchCount(value: Long) {
        YoModel.settings.putLong("launchCount", value)
    }

    @JvmStatic
    fun getActivitySessionCount(): Long {
        return YoModel.settings.getLong("activity_session_count", 0)
    }

    @JvmStatic
    fun setActivitySessionCount(value: Long) {
        YoModel.settings.putLong("activity_session_count", value)
    }

    @JvmStatic
    fun getNewLandscapesCheckGmt(): Long {
        // Unlike the other Long getters, no default is passed here, so a missing key yields
        // whatever the settings store returns by default.
        return YoModel.settings.getLong("new_landscapes_check_gmt")
    }

    @JvmStatic
    fun setNewLandscapesCheckGmt(value: Long) {
        YoModel.settings.putLong("new_landscapes_check_gmt", value)
    }

    @JvmStatic
    fun isNewLandscapesNotificationPending(): Boolean {
        return YoModel.settings.getBoolean("new_landscapes_notification_pending")
    }

    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) {
        this.setBoolean("new_landscapes_notification_pending", value)
    }

    @JvmStatic
    fun getSavedAuthorLandscapeCounter(): Long {
        return YoModel.settings.getLong("savedAuthorLandscapeCounter", 0)
    }

    @JvmStatic
    fun setSavedAuthorLandscapeCounter(value: Long) {
        YoModel.settings.putLong("savedAuthorLandscapeCounter", value)
    }

    @JvmStatic
    fun getLastVersionCode(): Int {
        // A result of -1 means no version code has been stored yet, which distinguishes a first
        // install from any real stored code.
        return YoModel.settings.getInt("last_version_code", -1)
    }

    @JvmStatic
    fun setLastVersionCode(value: Int) {
        YoModel.settings.putInt("last_version_code", value)
    }

    @JvmStatic
    fun isFixAerisStationPrefixesMigrated(): Boolean {
        return YoModel.settings.getBoolean("fix_aeris_station_prefixes_migrated_2")
    }

    @JvmStatic
    fun setFixAerisStationPrefixesMigrated(value: Boolean) {
        this.setBoolean("fix_aeris_station_prefixes_migrated_2", value)
    }

    @JvmStatic
    fun isLandscapeMovedToStorage(): Boolean {
        return YoModel.settings.getBoolean("landscape_moved_to_storage")
    }

    @JvmStatic
    fun setLandscapeMovedToStorage(value: Boolean) {
        this.setBoolean("landscape_moved_to_storage", value)
    }

    @JvmStatic
    fun isLocationOnboardingSeen(): Boolean {
        return YoModel.settings.getBoolean("pref_location_onboarding_seen")
    }

    @JvmStatic
    fun setLocationOnboardingSeen(value: Boolean) {
        this.setBoolean("pref_location_onboarding_seen", value)
    }

    @JvmStatic
    fun getClientId() = YoModel.settings.getString("clientId")

    @JvmStatic
    fun setClientId(value: String) {
        this.setString("clientId", value)
    }

    @JvmStatic
    fun setString(key: String, value: String?) {
        if (value != null) {
            YoModel.settings.putString(key, value)
        } else {
            YoModel.settings.remove(key)
        }
    }

    @JvmStatic
    fun getString(key: String): String? = YoModel.settings.getString(key)

    @JvmStatic
    fun getLong(key: String, defaultValue: Long): Long {
        return YoModel.settings.getLong(key, defaultValue)
    }

    @JvmStatic
    fun setLong(key: String, value: Long) {
        YoModel.settings.putLong(key, value)
    }
    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int {
        return YoModel.settings.getInt(key, defaultValue)
    }

    @JvmStatic
    fun setInt(key: String, value: Int) {
        YoModel.settings.putInt(key, value)
    }

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return YoModel.settings.getBoolean(key, defaultValue)
    }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        YoModel.settings.putBoolean(key, value)
    }
}
