/*
 * Holds debug settings in a singleton options node with a nested Parallax node, and moves them to
 * and from JSON. doReadJson assigns each property from a JsonObject, falling back to a per-key
 * default when the key is missing. doWriteJson puts the values back into a map under the same
 * keys. Every property is an observable delegate, so each assignment, including each one made
 * during a read, passes the property with its old and new values to invalidateOnChange. Parallax
 * is handed to addChild when DebugOptions is first initialized.
 */
package yo.lib.mp.model.options

import app.core.BuildConfig
import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.pixi.Point

object DebugOptions : OptionsNode("debug") {
    /**
     * Shared default for minHoursToFillScreen. Both the delegate's initial value and the fallback
     * in doReadJson use it, so a missing key gives 15.
     */
    private const val MIN_HOURS_TO_FILL_SCREEN: Int = 15
    /**
     * Delegates.observable runs its lambda after every set, even when the new value equals the old
     * one. Each property below follows the same pattern and forwards both values to
     * invalidateOnChange.
     */
    var isPanelVisible: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isVisibilityVisible: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isFpsCounterVisible: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isNanoMonitorVisible: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isTomorrowVisible: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isA: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isB: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isC: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isDebugMode: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isLandscapesLockingDisabled: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isSplashAdsDisabled: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    /**
     * Nullable, with no default on read: doReadJson assigns the result of JsonHelpers.getString
     * directly.
     */
    var serverUrl: String? by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var locationServiceId: String? by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var minHoursToFillScreen : Int by Delegates.observable(MIN_HOURS_TO_FILL_SCREEN) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    @JvmField
    var parallax = Parallax

    /**
     * Runs once, when DebugOptions is first accessed, so addChild has already been called with
     * Parallax before any member of this object is used.
     */
    init {
        addChild(parallax)
    }

    /**
     * Assigns every field on each call, so a key absent from json resets its field to the default
     * rather than keeping the earlier value. 'on' is the only key whose default is
     * BuildConfig.DEBUG instead of false. For example, in a debug build with no 'on' key,
     * isDebugMode becomes true.
     */
    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = JsonHelpers.getBooleanOrDefault(json, "panel", false)
        isVisibilityVisible = JsonHelpers.getBooleanOrDefault(json, "visibility", false)
        isFpsCounterVisible = JsonHelpers.getBooleanOrDefault(json, "fpsCounter", false)
        isNanoMonitorVisible = JsonHelpers.getBooleanOrDefault(json, "nanoMonitor", false)
        isTomorrowVisible = JsonHelpers.getBooleanOrDefault(json, "tomorrowVisible", false)
        isA = JsonHelpers.getBooleanOrDefault(json, "a", false)
        isB = JsonHelpers.getBooleanOrDefault(json, "b", false)
        isC = JsonHelpers.getBooleanOrDefault(json, "c", false)
        isDebugMode = JsonHelpers.getBooleanOrDefault(json, "on", BuildConfig.DEBUG)
        isLandscapesLockingDisabled = JsonHelpers.getBooleanOrDefault(json, "isLandscapesLockingDisabled", false)
        isSplashAdsDisabled = JsonHelpers.getBooleanOrDefault(json, "isSplashAdsDisabled", false)
        serverUrl = JsonHelpers.getString(json, "serverUrl")
        locationServiceId = JsonHelpers.getString(json, "locationServiceId")
        minHoursToFillScreen = JsonHelpers.getIntOrDefault(json, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    /**
     * Booleans go through putBooleanIfDiffers against false, so a false flag adds no key and reads
     * back as false. 'on' is also compared with false. A true isDebugMode is therefore written and
     * reads back as true in any build. A false one is omitted and, on reading, falls back to
     * BuildConfig.DEBUG.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelpers.putBooleanIfDiffers(parent, "panel", isPanelVisible, false)
        JsonHelpers.putBooleanIfDiffers(parent, "visibility", isVisibilityVisible, false)
        JsonHelpers.putBooleanIfDiffers(parent, "fpsCounter", isFpsCounterVisible, false)
        JsonHelpers.putBooleanIfDiffers(parent, "nanoMonitor", isNanoMonitorVisible, false)
        JsonHelpers.putBooleanIfDiffers(parent, "tomorrowVisible", isTomorrowVisible, false)
        JsonHelpers.putBooleanIfDiffers(parent, "a", isA, false)
        JsonHelpers.putBooleanIfDiffers(parent, "b", isB, false)
        JsonHelpers.putBooleanIfDiffers(parent, "c", isC, false)
        JsonHelpers.putBooleanIfDiffers(parent, "on", isDebugMode, false)
        JsonHelpers.putBooleanIfDiffers(parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
        JsonHelpers.putBooleanIfDiffers(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        JsonHelpers.putString(parent, "serverUrl", serverUrl)
        JsonHelpers.putString(parent, "locationServiceId", locationServiceId)
        // Written with putInt unconditionally, even when the value is the default of 15.
        JsonHelpers.putInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }

    /**
     * Nested node for parallax settings. Its defaults are false for the flags, -1 for quality and
     * Float.NaN for focus and speedRps, and doReadJson uses the same values as fallbacks.
     */
    object Parallax : OptionsNode("parallax") {
        var isPanelVisible: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isEnabled: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var quality: Int by Delegates.observable(-1) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var focus: Float by Delegates.observable(Float.NaN) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        /**
         * Stays null until a 'radius' object is read or a value is assigned.
         */
        var radius: Point? by Delegates.observable<Point?>(null) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isRadiusLocked: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isSpeedVisible: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var speedRps: Float by Delegates.observable(Float.NaN) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        /**
         * As in the outer read, each flag and number is reset from json or from its default on
         * every call. radius is the exception.
         */
        override fun doReadJson(json: JsonObject?) {
            isPanelVisible = JsonHelpers.getBooleanOrDefault(json, "panel", false)
            isEnabled = JsonHelpers.getBooleanOrDefault(json, "enabled", false)
            quality = JsonHelpers.getIntOrDefault(json, "quality", -1)
            focus = JsonHelpers.getFloatOrDefault(json, "focus", Float.NaN)
            // Runs only when a 'radius' object is present. Without one, radius keeps whatever
            // value it already had rather than becoming null. x and y are read with getFloat,
            // which has no default.
            JsonHelpers.getObject(json, "radius")?.let { radiusJson ->
                radius = Point(JsonHelpers.getFloat(radiusJson, "x"), JsonHelpers.getFloat(radiusJson, "y"))
            }
            isRadiusLocked = JsonHelpers.getBooleanOrDefault(json, "radiusLock", false)
            isSpeedVisible = JsonHelpers.getBooleanOrDefault(json, "speedVisible", false)
            speedRps = JsonHelpers.getFloatOrDefault(json, "speedRps", Float.NaN)
        }

        /**
         * Unlike the outer node, no value is compared with a default here. 'panel', 'enabled',
         * 'quality', 'focus', 'radiusLock', 'speedVisible' and 'speedRps' are passed to the put
         * helpers on every call.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelpers.putBoolean(parent, "panel", isPanelVisible)
            JsonHelpers.putBoolean(parent, "enabled", isEnabled)
            JsonHelpers.putInt(parent, "quality", quality)
            JsonHelpers.putFloat(parent, "focus", focus)
            // A null radius writes no 'radius' key. Otherwise x and y go into a child object
            // created under that key, which is the shape doReadJson expects.
            radius?.let {
                val o = JsonHelpers.createChildObject(parent, "radius")
                JsonHelpers.putFloat(o, "x", it.x)
                JsonHelpers.putFloat(o, "y", it.y)
            }
            JsonHelpers.putBoolean(parent, "radiusLock", isRadiusLocked)
            JsonHelpers.putBoolean(parent, "speedVisible", isSpeedVisible)
            JsonHelpers.putFloat(parent, "speedRps", speedRps)
        }
    }
}
