/*
 * Tracks licensing state: whether the user has unlimited access and whether a free trial is
 * running. isUnlimited comes from the edition or, failing that, the billing model, and is
 * recomputed at start() and on a subscription change. Every change of it, and every trial reset,
 * fires onChange with a null payload. The trial start is kept as a GMT time, read and written
 * under the "trialStartGmt" key, and its age in days decides isTrial().
 */
package yo.lib.mp.model

import app.core.ThreadUtils
import app.core.TimeUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelpers
import kotlinx.serialization.json.JsonElement
import yo.lib.mp.model.location.LocationInfoCollection

class LicenseManager {
    @JvmField
    var billingModel: IBillingModel? = null

    var isUnlimited = false

    @JvmField
    var onChange = Signal<Any>()

    /**
     * Trial start date GMT.
     * Persistent.
     */
    var trialStartGmt = 0L

    /**
     * @return trial age in days, -1 when the trial start is not set
     */
    private fun findTrialAgeDays(): Long {
        // An unset start means no trial at all, so isTrial() sees -1 and returns false.
        if (TimeUtils.isUnset(trialStartGmt)) {
            return -1
        }
        val nowGmt = TimeUtils.nowGmt()
        val daysBetween = TimeUtils.deltaDays(nowGmt, trialStartGmt)
        return daysBetween
    }

    fun allNativeLandscapesAllowed(): Boolean {
        val locationId = YoModel.locationManager.resolveHomeId()
        val locationInfo = LocationInfoCollection.get(locationId)
        val timeZone = locationInfo.timeZone
        val moment = TimeUtils.localNow(timeZone)
        // Uses the home location's time zone, so the date check follows that location's local day,
        // not the device's.
        return locationInfo.isNotableDate(moment, 4)
    }

    fun isFree(): Boolean {
        return !isUnlimited
    }

    fun isNoAdsPurchased(): Boolean {
        return isUnlimited
    }

    /**
     * Returns true if the user can buy a subscription.
     */
    fun isSubscriptionPowered(): Boolean {
        return YoModel.edition == Edition.FREE
            && (YoModel.store == Store.PLAY_STORE || YoModel.store == Store.BETA || YoModel.store == Store.HUAWEI)
    }

    /**
     * Trial period is ongoing.
     * @return true if trial is ongoing
     */
    fun isTrial(): Boolean {
        val ageDays = findTrialAgeDays()
        if (ageDays < 0) return false

        // The end day counts: with TRIAL_DAYS at 7, ages 0 through 7 give true and age 8 gives
        // false.
        val result = (TRIAL_DAYS - ageDays >= 0)
        return result
    }

    fun readJson(json: JsonElement) {
        val start = JsonHelpers.getString(json, "trialStartGmt")
        trialStartGmt = TimeUtils.parseTime(start)
    }

    fun resetTrialStart() {
        trialStartGmt = TimeUtils.nowGmt()
        onChange.dispatch(null)
    }

    fun start() {
        val billing = this.billingModel
        val subscriptionChangeSignal = billing?.getOnSubscriptionChange()
        if (subscriptionChangeSignal != null) {
            subscriptionChangeSignal.addOnceListener(object : EventListener<Event2> {
                override fun onEvent(value: Event2) {
                    updateUnlimited()
                }
            })
        }
        updateUnlimited()
    }

    fun updateUnlimited() {
        var value = YoModel.edition == Edition.UNLIMITED
        if (!value) {
            // Precondition: billingModel must be set before this runs unless the edition is
            // UNLIMITED, or checkNotNull throws IllegalStateException.
            value = checkNotNull(billingModel).isUnlimitedSubscribed()
        }
        // No change means no dispatch, so listeners hear only real switches.
        if (isUnlimited == value) {
            return
        }
        isUnlimited = value
        onChange.dispatch(null)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Unlike readJson, writing must happen on the background thread.
        ThreadUtils.getBackgroundThread().assertThread()
        JsonHelpers.putString(map, "trialStartGmt", TimeUtils.formatGmt(trialStartGmt))
    }

    val limitedDaysCount: Int
        get() = -1

    companion object {
        const val TRIAL_DAYS = 7
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT = 3
    }
}
