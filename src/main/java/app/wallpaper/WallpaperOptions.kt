/*
 * Holds the wallpaper settings as a tree of option nodes that are read from and written to JSON.
 * The root object keeps five boolean flags and four child nodes: parallax, sound, shift and
 * inspector. Most values are delegated to ObservableProperty subclasses. Their afterChange passes
 * the old and new value to the owning node's private onPropertyChanged, which hands them to
 * invalidateOnChange. Each value uses one key and one default in both reading and writing. Shift
 * differs: it tracks whether its value is explicit and otherwise derives a default from host
 * settings and the build.
 */
package app.wallpaper

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.host2.HostApp
import rs.lib.mp.json.JsonHelpers
import app.core.BuildConfig
import yo.lib.mp.model.options.OptionsNode

object WallpaperOptions : OptionsNode("wallpaper") {
    @JvmField
    val parallax = ParallaxOptions()
    @JvmField
    val sound = SoundOptions2()
    @JvmField
    val shift = ShiftOptions()
    @JvmField
    val inspector = InspectorOptions()

    /**
     * Runs after the four child fields above are set, since Kotlin runs property initializers and
     * init blocks in textual order. Moving it above them would pass unset fields to addChild. The
     * five delegated flags below are created only after this block.
     */
    init {
        addChild(parallax)
        addChild(sound)
        addChild(shift)
        addChild(inspector)
    }

    /**
     * Shared target of the five root observers; they can call it though it is private, because
     * they are nested in this object.
     */
    private fun onPropertyChanged(property: KProperty<*>, old: Boolean, new: Boolean) {
        invalidateOnChange(property, old, new)
    }

    @JvmStatic
    var isDynamicMode by DynamicModeObserver(true, this)
    @JvmStatic
    var isCentered by CenteredObserver(true, this)
    @JvmStatic
    var isLocked by LockedObserver(false, this)
    @JvmStatic
    var isDarkGlass by DarkGlassObserver(false, this)
    @JvmStatic
    var isDarkStatusBarBackground by DarkStatusBarObserver(true, this)

    /**
     * Assigns every flag in turn, so each read passes through the observers and reports every
     * field to invalidateOnChange with its old and new value.
     */
    override fun doReadJson(json: JsonObject?) {
        isDynamicMode = JsonHelpers.getBooleanOrDefault(json, "dynamic", true)
        isCentered = JsonHelpers.getBooleanOrDefault(json, "centered", true)
        isLocked = JsonHelpers.getBooleanOrDefault(json, "lock", false)
        isDarkGlass = JsonHelpers.getBooleanOrDefault(json, "darkGlass", false)
        isDarkStatusBarBackground = JsonHelpers.getBooleanOrDefault(json, "darkStatusBarBackground", true)
    }

    /**
     * Each key here has the same default as in doReadJson (for example centered with true), so
     * writing and then reading gives back the same flags.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelpers.putBooleanIfDiffers(parent, "dynamic", isDynamicMode, true)
        JsonHelpers.putBooleanIfDiffers(parent, "centered", isCentered, true)
        JsonHelpers.putBooleanIfDiffers(parent, "lock", isLocked, false)
        JsonHelpers.putBooleanIfDiffers(parent, "darkGlass", isDarkGlass, false)
        JsonHelpers.putBooleanIfDiffers(parent, "darkStatusBarBackground", isDarkStatusBarBackground, true)
    }

    class ParallaxOptions : OptionsNode("parallax") {
        /**
         * Same pattern as the root flags: its observer forwards each assignment, and false is the
         * default in all three places.
         */
        var isEnabled by ParallaxEnabledObserver(false, this)

        private fun onPropertyChanged(property: KProperty<*>, old: Boolean, new: Boolean) {
            invalidateOnChange(property, old, new)
        }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonHelpers.getBooleanOrDefault(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelpers.putBooleanIfDiffers(parent, "enabled", isEnabled, false)
        }

        private class ParallaxEnabledObserver(initial: Boolean, private val owner: ParallaxOptions) :
            ObservableProperty<Boolean>(initial) {
            override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
                owner.onPropertyChanged(property, oldValue, newValue)
            }
        }
    }

    class SoundOptions2 : OptionsNode("sound") {
        /**
         * Starts at 0f, the same default doReadJson uses.
         */
        var volume by VolumeObserver(0f, this)

        private fun onPropertyChanged(property: KProperty<*>, old: Float, new: Float) {
            invalidateOnChange(property, old, new)
        }

        override fun doReadJson(json: JsonObject?) {
            volume = JsonHelpers.getFloatOrDefault(json, "volume", 0f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Unlike the boolean keys, volume is passed with no default beside it.
            JsonHelpers.putFloat(parent, "volume", volume)
        }

        private class VolumeObserver(initial: Float, private val owner: SoundOptions2) :
            ObservableProperty<Float>(initial) {
            override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
                owner.onPropertyChanged(property, oldValue, newValue)
            }
        }

        companion object
    }

    class ShiftOptions : OptionsNode("shift") {
        /**
         * Set once enabled is read from JSON or assigned. While it is false, enabledValue is
         * ignored and isEnabled falls back to isEnabledByDefault.
         */
        private var hasExplicitValue = false
        private var enabledValue = false

        /**
         *  Value used while no explicit value has been read or set.
         */
        private fun isEnabledByDefault(): Boolean {
            // Recomputed on every get while no explicit value is held, so a change to this host
            // setting or to the build flag changes isEnabled.
            val hostSettings = HostApp.getInstance().settings
            val isFullScreenHidden = !hostSettings.getBoolean("wallpaper_full_screen_default")
            val isQaBuild = BuildConfig.isQaBuild
            // True on a QA build or when wallpaper_full_screen_default is false; for example, a
            // non-QA build with that setting true yields false.
            return isQaBuild || isFullScreenHidden
        }

        override fun doReadJson(json: JsonObject?) {
            // Only the presence of enabled makes the value explicit. When it is absent,
            // enabledValue gets false but is unused, and isEnabled keeps the computed default.
            hasExplicitValue = json?.containsKey("enabled") == true
            enabledValue = JsonHelpers.getBooleanOrDefault(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Nothing is written while the default applies. Once explicit, the value is written
            // even if it equals the current default.
            if (!hasExplicitValue) return
            JsonHelpers.putBoolean(parent, "enabled", enabledValue)
        }

        var isEnabled: Boolean
            get() = if (hasExplicitValue) {
                enabledValue
            } else {
                isEnabledByDefault()
            }
            set(value) {
                // Compares against the effective value, default included. With a default of true,
                // assigning true returns here, leaves hasExplicitValue false and skips invalidate.
                if (isEnabled == value) return
                // A differing value pins the setting, so later changes to the default no longer
                // affect it.
                hasExplicitValue = true
                enabledValue = value
                invalidate()
            }
    }

    class InspectorOptions : OptionsNode("inspector") {
        var isVisible by InspectorVisibleObserver(false, this)

        private fun onPropertyChanged(property: KProperty<*>, old: Boolean, new: Boolean) {
            invalidateOnChange(property, old, new)
        }

        override fun doReadJson(json: JsonObject?) {
            // Assigning through the delegate reports the read value to onPropertyChanged, like the
            // root flags.
            isVisible = JsonHelpers.getBooleanOrDefault(json, "visible", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelpers.putBooleanIfDiffers(parent, "visible", isVisible, false)
        }

        /**
         * Public, unlike the other observers, yet it still reaches the owner's private
         * onPropertyChanged.
         */
        class InspectorVisibleObserver(initial: Boolean, private val owner: InspectorOptions) :
            ObservableProperty<Boolean>(initial) {
            override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
                owner.onPropertyChanged(property, oldValue, newValue)
            }
        }
    }

    private class DynamicModeObserver(initial: Boolean, private val owner: WallpaperOptions) :
        ObservableProperty<Boolean>(initial) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            owner.onPropertyChanged(property, oldValue, newValue)
        }
    }

    private class CenteredObserver(initial: Boolean, private val owner: WallpaperOptions) :
        ObservableProperty<Boolean>(initial) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            owner.onPropertyChanged(property, oldValue, newValue)
        }
    }

    private class LockedObserver(initial: Boolean, private val owner: WallpaperOptions) :
        ObservableProperty<Boolean>(initial) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            owner.onPropertyChanged(property, oldValue, newValue)
        }
    }

    private class DarkGlassObserver(initial: Boolean, private val owner: WallpaperOptions) :
        ObservableProperty<Boolean>(initial) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            owner.onPropertyChanged(property, oldValue, newValue)
        }
    }

    private class DarkStatusBarObserver(initial: Boolean, private val owner: WallpaperOptions) :
        ObservableProperty<Boolean>(initial) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            owner.onPropertyChanged(property, oldValue, newValue)
        }
    }
}
