/*
 * Holds the app's general persisted settings in one OptionsNode singleton with nested child nodes,
 * and converts them to and from JSON. Most properties use observable delegates whose change
 * callback calls invalidateOnChange. The offer counters and seen-feature ids live in a private map
 * and set, and their setters call invalidate directly. doReadJson fills every field from a
 * possibly null JsonObject, falling back to defaults, then scans all keys for the dynamic
 * OfferLaunchCount, OfferLaunchDelta and featureSeen_ patterns. doWriteJson emits the same keys,
 * leaving out several booleans when they equal their defaults, and the child nodes attached in
 * init handle their own keys.
 */
package yo.lib.mp.model.options

import json.toBooleanValue
import json.toLongValue
import app.core.TimeUtils
import app.core.TimeUtils.asTimestamp
import app.core.TimeUtils.formatTimestamp
import app.core.TimeUtils.isUnset
import app.core.TimeUtils.nowGmt
import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.getBooleanOrDefault
import rs.lib.mp.json.getIntOrDefault
import rs.lib.mp.json.getLongOrDefault
import rs.lib.mp.json.getString
import rs.lib.mp.json.putBoolean
import rs.lib.mp.json.putBooleanIfDiffers
import rs.lib.mp.json.putInt
import rs.lib.mp.json.putLong
import rs.lib.mp.json.putString

object GeneralOptions : OptionsNode("general") {
    const val ID_ONGOING_NOTIFICATION_MISSING = "temperatureNotificationMissing"

    const val ID_PHOTO_LANDSCAPE = "photoLandscape"

    const val ID_SALE = "sale"

    /**
     * These constants are the defaults shared by the property initializers, by the fallbacks in
     * doReadJson and by the comparisons in putBooleanIfDiffers. Changing one changes all three
     * places at once.
     */
    const val IS_IMMERSIVE_MODE = false

    const val RADAR_TRIAL_DAYS_LEFT = 5

    const val TO_SHOW_EXTERNAL_STORAGE_ALERT = true

    const val TO_ANIMATE_PHOTO_LANDSCAPES = true

    const val TO_SHOW_EXIT_CONFIRMATION = true

    var isTutorialComplete: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var isTutorialInspectorComplete: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var isTutorialSwipeDownComplete: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    /**
     * These six flags use GeneralOptionsBooleanDelegate with this node instead of an inline
     * observable, but they are read and written under fixed keys like the others.
     */
    var isTutorialSwipeDownCancelled: Boolean by GeneralOptionsBooleanDelegate(false, this)

    var wasHudSwipedDown: Boolean by GeneralOptionsBooleanDelegate(false, this)

    var wasHudSwipedUp: Boolean by GeneralOptionsBooleanDelegate(false, this)

    var wasPhotoLandscapeMade: Boolean by GeneralOptionsBooleanDelegate(false, this)

    var wasAnyLandscapeSelected: Boolean by GeneralOptionsBooleanDelegate(false, this)

    var wasLandscapeButtonTapped: Boolean by GeneralOptionsBooleanDelegate(false, this)

    /**
     * Milliseconds as read by asTimestamp, and persisted as a formatted string rather than a raw
     * number.
     */
    var landscapeButtonTapTimestamp: Long by Delegates.observable(0L) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var toShowExternalStorageAlert: Boolean by Delegates.observable(TO_SHOW_EXTERNAL_STORAGE_ALERT) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var toAnimatePhotoLandscapes: Boolean by Delegates.observable(TO_ANIMATE_PHOTO_LANDSCAPES) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var gmtCorrectionMinutes: Int by Delegates.observable(0) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var isImmersiveMode: Boolean by Delegates.observable(IS_IMMERSIVE_MODE) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    /**
     * A plain field: doReadJson and doWriteJson never touch it, and assigning it does not go
     * through invalidateOnChange, so it keeps its value only in memory.
     */
    var isStatusBarVisible = true

    var rateClickedGmt: Long by Delegates.observable(0L) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var installVersion: String? by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var radarLastUseTimestamp: Long by Delegates.observable(0L) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var radarTrialDaysLeft: Int by Delegates.observable(RADAR_TRIAL_DAYS_LEFT) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    /**
     * Each guide is a separate child node named by its string, so its show flag and timestamp sit
     * under that name in the JSON.
     */
    val alarmNotificationDisabledGuide = ReminderGuide("alarmNotificationDisabledGuide")

    val authoredLandscapesAndroidQMigrationGuide = ReminderGuide("authoredLandscapesAndroidQMigrationGuide")

    val backgroundLocationDisabledGuide = ReminderGuide("backgroundLocationDisabledGuide")

    var werePhotoLandscapesUpgradedForYoWindow_2_4: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var wereRegionsUpgradedForYoWindow_2_7: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var toShowExitConfirmation: Boolean by Delegates.observable(TO_SHOW_EXIT_CONFIRMATION) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var toSkipPostSplashInterstitial: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var lastTemperatureLeapCheckGmt: Long by Delegates.observable(0L) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var lastRainCheckGmt: Long by Delegates.observable(0L) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var storageYoWindowFolder: String? by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var lastSaleDate: Long by Delegates.observable(0L) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var rateSeenGmt: Long by Delegates.observable(0L) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var wasRandomLandscapeOfferSeen: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var wasOpenAnyLandscapeSeen: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    val seenLandscapes = SeenLandscapes

    val parallax = Parallax

    val haveFun = Fun

    val appUpdate = AppUpdate

    /**
     * Keyed by offer id, such as ID_PHOTO_LANDSCAPE or ID_SALE. Entries appear only through
     * requestOfferInfo, and each one is persisted as two flat keys, id plus OfferLaunchCount and
     * id plus OfferLaunchDelta.
     */
    private val offerMap = mutableMapOf<String, OfferInfo>()

    /**
     * Each id here is persisted as a key featureSeen_<id> with the value true; ids that were never
     * marked have no key at all.
     */
    private val seenFeatureIds = mutableSetOf<String>()

    /**
     * Registers the nested objects and the three guides as children, so their JSON is handled
     * alongside this node's.
     */
    init {
        addChild(seenLandscapes)
        addChild(parallax)
        addChild(haveFun)
        addChild(appUpdate)
        addChild(backgroundLocationDisabledGuide)
        addChild(alarmNotificationDisabledGuide)
        addChild(authoredLandscapesAndroidQMigrationGuide)
    }

    /**
     * Strips a trailing postfix to recover the id; for example "saleOfferLaunchCount" with
     * "OfferLaunchCount" gives "sale", and a key that does not end with the postfix gives null.
     */
    private fun findIdForPostfix(id: String, postfix: String): String? =
        if (id.endsWith(postfix)) id.substring(0, id.length - postfix.length) else null

    private fun findIdForPrefix(id: String, prefix: String): String? =
        if (id.startsWith(prefix)) id.substring(prefix.length) else null

    /**
     * Only the photo landscape offer waits 10 launches; every other id gets 2.
     */
    private fun getDefaultOfferLaunchCount(id: String): Long = if (id == ID_PHOTO_LANDSCAPE) 10 else 2

    @JvmStatic
    fun getNextOfferLaunchCount(id: String): Long {
        val info = offerMap[id]
        return if (info == null) 0 else info.launchCount
    }

    @JvmStatic
    fun getOfferLaunchDelta(id: String): Long {
        val info = offerMap[id]
        return if (info == null) 0 else info.launchDelta
    }

    @JvmStatic
    fun markFeatureSeen(featureId: String) {
        if (seenFeatureIds.contains(featureId)) return
        seenFeatureIds.add(featureId)
        invalidate()
    }

    /**
     * Creates and stores an empty OfferInfo with both counters at 0 on first use. This is why any
     * setter call makes the id appear in doWriteJson from then on.
     */
    private fun requestOfferInfo(id: String): OfferInfo {
        var result = offerMap[id]
        if (result == null) {
            result = OfferInfo()
            offerMap[id] = result
        }

        return result
    }

    @JvmStatic
    fun resetNextOfferLaunch(id: String) {
        setOfferLaunchDelta(id, getDefaultOfferLaunchCount(id))
        setNextOfferLaunchCount(id, 0)
    }

    @JvmStatic
    fun setNextOfferLaunchCount(id: String, value: Long) {
        requestOfferInfo(id).launchCount = value
        invalidate()
    }

    @JvmStatic
    fun setOfferLaunchDelta(id: String, value: Long) {
        requestOfferInfo(id).launchDelta = value
        invalidate()
    }

    @JvmStatic
    fun wasFeatureSeen(featureId: String): Boolean = seenFeatureIds.contains(featureId)

    /**
     * Every fixed field is assigned, so a null or empty json resets each one to its default. Each
     * assignment passes through that property's delegate.
     */
    override fun doReadJson(json: JsonObject?) {
        isTutorialComplete = json.getBooleanOrDefault("tutorialComplete", false)
        isTutorialInspectorComplete = json.getBooleanOrDefault("tutorialInspectorComplete", false)
        isTutorialSwipeDownComplete = json.getBooleanOrDefault("tutorialSwipeDownComplete", false)
        isTutorialSwipeDownCancelled = json.getBooleanOrDefault("tutorialSwipeDownCancelled", false)
        wasHudSwipedDown = json.getBooleanOrDefault("wasHudSwipedDown", false)
        wasHudSwipedUp = json.getBooleanOrDefault("wasHudSwipedUp", false)
        wasPhotoLandscapeMade = json.getBooleanOrDefault("photoLandscapeMade", false)
        wasAnyLandscapeSelected = json.getBooleanOrDefault("landscapeWasSelected", false)
        wasLandscapeButtonTapped = json.getBooleanOrDefault("landscapeButtonTapped", false)
        // Timestamps are stored as strings and converted with asTimestamp, matching
        // formatTimestamp in doWriteJson. The two check times below are read as plain longs
        // instead.
        landscapeButtonTapTimestamp = json.getString("landscapeButtonTapTimestamp").asTimestamp
        toShowExternalStorageAlert = json.getBooleanOrDefault("showExternalStorageAlert", TO_SHOW_EXTERNAL_STORAGE_ALERT)
        toAnimatePhotoLandscapes = json.getBooleanOrDefault("animatePhotoLandscapes", TO_ANIMATE_PHOTO_LANDSCAPES)
        gmtCorrectionMinutes = json.getIntOrDefault("gmtCorrectionMinutes", 0)
        isImmersiveMode = json.getBooleanOrDefault("immersiveMode", IS_IMMERSIVE_MODE)
        rateClickedGmt = json.getString("rateClickedGmt").asTimestamp
        installVersion = json.getString("installVersionCode")
        radarLastUseTimestamp = json.getString("radarLastUseTimestamp").asTimestamp
        radarTrialDaysLeft = json.getIntOrDefault("radarTrialDaysLeft", RADAR_TRIAL_DAYS_LEFT)
        werePhotoLandscapesUpgradedForYoWindow_2_4 = json.getBooleanOrDefault("werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 = json.getBooleanOrDefault("wereRegionsUpgradedForYoWindow_2_7", false)
        toShowExitConfirmation = json.getBooleanOrDefault("showExitConfirmation", TO_SHOW_EXIT_CONFIRMATION)
        toSkipPostSplashInterstitial = json.getBooleanOrDefault("skipPsi", false)
        lastTemperatureLeapCheckGmt = json.getLongOrDefault("lastTemperatureLeapCheckGmt", 0L)
        // Uses a snake_case key, unlike its neighbours; the writer uses the same key.
        lastRainCheckGmt = json.getLongOrDefault("last_rain_check_gmt", 0L)
        storageYoWindowFolder = json.getString("storageYoWindowFolder")
        lastSaleDate = json.getString("lastSaleDate").asTimestamp
        rateSeenGmt = json.getString("rateSeenGmt").asTimestamp
        wasRandomLandscapeOfferSeen = json.getBooleanOrDefault("randomLandscapeOfferSeen", false)
        wasOpenAnyLandscapeSeen = json.getBooleanOrDefault("openAnyLandscapeSeen", false)
        // Scans every entry, fixed keys included. A key matching none of the three patterns is
        // skipped. offerMap and seenFeatureIds are only added to here, so ids from an earlier read
        // stay in place.
        for (entry in json?.entries ?: emptyList()) {
            val id = entry.key
            val postfix = "OfferLaunchCount"
            var offerId = findIdForPostfix(id, postfix)
            if (offerId != null) {
                // The cast assumes a primitive; a matching key holding an object or array would
                // throw ClassCastException.
                val value = (entry.value as JsonPrimitive).toLongValue
                // Fills the map directly without calling the public setters, so reading does not
                // call invalidate for these entries.
                requestOfferInfo(offerId).launchCount = value
            }

            // Checked separately from the count postfix, so one key can update at most one of the
            // two counters. The feature prefix check below runs on every key as well.
            offerId = findIdForPostfix(id, "OfferLaunchDelta")
            if (offerId != null) {
                val value = (entry.value as JsonPrimitive).toLongValue
                requestOfferInfo(offerId).launchDelta = value
            }

            val featureId = findIdForPrefix(id, "featureSeen_")
            if (featureId != null) {
                seenFeatureIds.add(featureId)
            }
        }
    }

    /**
     * putBooleanIfDiffers leaves out a key whose value equals its default. Reading it back with
     * the same default restores the value, so the round trip is lossless.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        parent.putBooleanIfDiffers("tutorialComplete", isTutorialComplete, false)
        parent.putBooleanIfDiffers("tutorialInspectorComplete", isTutorialInspectorComplete, false)
        parent.putBooleanIfDiffers("tutorialSwipeDownComplete", isTutorialSwipeDownComplete, false)
        parent.putBooleanIfDiffers("tutorialSwipeDownCancelled", isTutorialSwipeDownCancelled, false)
        parent.putBooleanIfDiffers("wasHudSwipedDown", wasHudSwipedDown, false)
        parent.putBooleanIfDiffers("wasHudSwipedUp", wasHudSwipedUp, false)
        parent.putBooleanIfDiffers("photoLandscapeMade", wasPhotoLandscapeMade, false)
        parent.putBooleanIfDiffers("landscapeWasSelected", wasAnyLandscapeSelected, false)
        parent.putBooleanIfDiffers("landscapeButtonTapped", wasLandscapeButtonTapped, false)
        // Timestamps go out as formatted strings, the inverse of the asTimestamp reads.
        parent.putString("landscapeButtonTapTimestamp", landscapeButtonTapTimestamp.formatTimestamp)
        parent.putBooleanIfDiffers("showExternalStorageAlert", toShowExternalStorageAlert, TO_SHOW_EXTERNAL_STORAGE_ALERT)
        parent.putBooleanIfDiffers("animatePhotoLandscapes", toAnimatePhotoLandscapes, TO_ANIMATE_PHOTO_LANDSCAPES)
        parent.putInt("gmtCorrectionMinutes", gmtCorrectionMinutes)
        parent.putBooleanIfDiffers("immersiveMode", isImmersiveMode, IS_IMMERSIVE_MODE)
        parent.putString("rateClickedGmt", rateClickedGmt.formatTimestamp)
        parent.putString("installVersionCode", installVersion)
        parent.putString("radarLastUseTimestamp", radarLastUseTimestamp.formatTimestamp)
        parent.putInt("radarTrialDaysLeft", radarTrialDaysLeft)
        // Unlike the booleans above, these go through putBoolean and are written whether or not
        // they match their default.
        parent.putBoolean("werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4)
        parent.putBoolean("wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7)
        parent.putBoolean("showExitConfirmation", toShowExitConfirmation)
        parent.putBoolean("skipPsi", toSkipPostSplashInterstitial)
        parent.putLong("lastTemperatureLeapCheckGmt", lastTemperatureLeapCheckGmt)
        parent.putLong("last_rain_check_gmt", lastRainCheckGmt)
        parent.putString("storageYoWindowFolder", storageYoWindowFolder)
        parent.putString("lastSaleDate", lastSaleDate.formatTimestamp)
        parent.putString("rateSeenGmt", rateSeenGmt.formatTimestamp)
        parent.putBoolean("randomLandscapeOfferSeen", wasRandomLandscapeOfferSeen)
        parent.putBoolean("openAnyLandscapeSeen", wasOpenAnyLandscapeSeen)
        // Both counters are written for every id in the map, even when they are still 0.
        for (entry in offerMap.entries) {
            parent.putLong(entry.key + "OfferLaunchCount", entry.value.launchCount)
            parent.putLong(entry.key + "OfferLaunchDelta", entry.value.launchDelta)
        }

        // Only seen ids are written, always with true. On read, the key's presence is what counts;
        // its value is not checked.
        for (seenFeatureId in seenFeatureIds) {
            parent.putBoolean("featureSeen_$seenFeatureId", true)
        }
    }

    /**
     * Requires four flags; the swipe-down tutorial flags and the cancel flag are not checked.
     */
    val areTutorialsComplete: Boolean
        get() = isTutorialComplete && isTutorialInspectorComplete && wasHudSwipedDown && wasHudSwipedUp

    /**
     * Parses the stored string. Null gives -1, "123" gives 123, and a non-numeric string throws
     * NumberFormatException from toInt.
     */
    val installVersionCode: Int
        get() = installVersion?.toInt() ?: -1

    /**
     * An unset click time counts as not expired. Otherwise the click expires once strictly more
     * than 86,400,000 ms, one day, have passed since it.
     */
    val isRateClickedExpired: Boolean
        get() {
            val rateClickedGmt = rateClickedGmt
            return when {
                rateClickedGmt.isUnset -> false
                else -> TimeUtils.nowGmt() - rateClickedGmt > 1000L * 60 * 60 * 24
            }
        }

    val isRateRequired: Boolean
        get() {
            // Falls back to the click time when no seen time was recorded, so one of the two is
            // enough to suppress the prompt.
            val seenGmt = if (rateSeenGmt.isUnset) rateClickedGmt else rateSeenGmt
            return when {
                // Never seen and never clicked means a rating is required. Otherwise it is not
                // required while seenGmt plus 31,536,000,000 ms, 365 days, is still at or after
                // now. For example, a time set 364 days ago gives false, and one set 366 days ago
                // gives true.
                seenGmt.isUnset -> true
                seenGmt + 1000L * 60 * 60 * 24 * 365 >= nowGmt() -> false
                else -> true
            }
        }

    fun landscapeButtonTapped() {
        // The timestamp is refreshed on every tap, but the flag below is set only on the first
        // tap.
        landscapeButtonTapTimestamp = TimeUtils.nowGmt()
        if (wasLandscapeButtonTapped) return

        wasLandscapeButtonTapped = true
    }

    /**
     * launchCount and launchDelta are plain Long fields. Changing them directly on an instance
     * bypasses invalidate, so callers go through the setters.
     */
    class OfferInfo {
        var launchCount: Long = 0

        var launchDelta: Long = 0
    }

    /**
     * Persists under the node name "selectedLandscapes" as a flat map of landscape id to Boolean.
     */
    object SeenLandscapes : OptionsNode("selectedLandscapes") {
        val idToSelected = mutableMapOf<String, Boolean>()

        override fun doReadJson(json: JsonObject?) {
            // Adds entries without clearing the map first, so ids missing from json keep whatever
            // value was already in memory.
            for (entry in json?.entries ?: emptyList()) {
                idToSelected[entry.key] = (entry.value as JsonPrimitive).toBooleanValue
            }
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Calls super before writing the ids; each id then becomes a key of its own in parent.
            super.doWriteJson(parent)
            for (entry in idToSelected.entries) {
                parent.putBoolean(entry.key, entry.value)
            }
        }

        fun setNativeLandscapeSeen(id: String) {
            // Only a transition to true changes the map and calls invalidate. Repeat calls, and
            // ids already stored as true, do nothing.
            if (idToSelected[id] == true) return

            idToSelected[id] = true
            invalidate()
        }

        /**
         * Ids absent from the map count as not seen.
         */
        fun wasNativeLandscapeSeen(id: String): Boolean = idToSelected[id] ?: false
    }

    object Parallax : OptionsNode("parallax") {
        const val IS_ENABLED = true

        var isEnabled: Boolean by Delegates.observable(IS_ENABLED) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = json.getBooleanOrDefault("enabled", IS_ENABLED)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // The flag is written only when false, since true matches IS_ENABLED; a missing key
            // reads back as enabled.
            parent.putBooleanIfDiffers("enabled", isEnabled, IS_ENABLED)
        }
    }

    object Fun : OptionsNode("fun") {
        const val IS_ENABLED = true

        var isEnabled: Boolean by Delegates.observable(IS_ENABLED) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = json.getBooleanOrDefault("enabled", IS_ENABLED);
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Same scheme as Parallax: only a disabled state is stored, under the key "enabled"
            // inside this node.
            parent.putBooleanIfDiffers("enabled", isEnabled, IS_ENABLED)
        }
    }

    object AppUpdate : OptionsNode("appUpdate") {
        var lastOfferVersionCode: Long by Delegates.observable(0L) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            // A missing key reads as 0L, and the value is always written back, even when it is 0.
            lastOfferVersionCode = json.getLongOrDefault("lastOfferVersionCode", 0L)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent.putLong("lastOfferVersionCode", lastOfferVersionCode)
        }
    }

    val toShowUnlimitedVsFreeAlert: Boolean
        get() {
            return true
        }

    /**
     * Each instance is a child node named by its constructor argument, with the same two keys
     * inside: "show" and "timestamp".
     */
    class ReminderGuide(name: String) : OptionsNode(name) {
        var toShow: Boolean by Delegates.observable(TO_SHOW) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        var timestamp: Long by Delegates.observable(0L) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            // An absent "show" key falls back to TO_SHOW, which is false; the writer leaves the
            // key out in that case.
            toShow = json.getBooleanOrDefault("show", TO_SHOW)
            timestamp = json.getString("timestamp").asTimestamp
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent.putBooleanIfDiffers("show", toShow, TO_SHOW)
            // The timestamp is always written as a formatted string, unlike the show flag, which
            // is written only when true.
            parent.putString("timestamp", timestamp.formatTimestamp)
        }

        companion object {
            const val TO_SHOW = false
        }
    }
}
