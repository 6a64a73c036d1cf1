/*
 * Builds the "ui" options tree: UiOptions holds Hud, which holds Inspector,
 * LocationSearchController and LandscapeOrganizer, each attached through addChild in an init
 * block. Each node reads its fields from JSON with a default for missing keys and writes them
 * back, several of them only when they differ from that default. Each setting is an observable
 * property whose changes pass through invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import settings.AppSettings.DeviceType
import app.display.DpiInfo
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.pixi.DensityBuckets

object UiOptions: OptionsNode("ui") {

    object Hud : OptionsNode("hud") {

        object Inspector : OptionsNode("inspector") {

            override fun doReadJson(json: JsonObject?) {
                // When the key is absent the default depends on the device, so with no stored
                // value the inspector shows on tall phones, tablets and desktops.
                isVisible = JsonHelpers.getBooleanOrDefault(json, "visible", isVisibleByDefault())
                isPageChanged = JsonHelpers.getBooleanOrDefault(json, "pageChanged", false)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonHelpers.putBoolean(parent, "visible", isVisible)
                // Written only when true, since false is what reading assumes for a missing key.
                JsonHelpers.putBooleanIfDiffers(parent, "pageChanged", isPageChanged, false)
            }

            var isVisible by Delegates.observable(isVisibleByDefault()) { property, old, new ->
                invalidateOnChange(property, old, new)
            }

            var isPageChanged by Delegates.observable(false) { property, old, new ->
                invalidateOnChange(property, old, new)
            }

            // A phone counts as tall when a 271-unit panel takes less than 45% of its height
            private fun isTallPhone(): Boolean {
                val deviceType = DeviceType
                if (!deviceType.isPhone) return false
                // The 271 base height is scaled by the density bucket and truncated to whole
                // units; with a scale of 2 it becomes 542, and on a 1300-unit screen 542 / 1300 ≈
                // 0.42 counts as tall.
                val inspectorHeight = (271 * DensityBuckets.INSTANCE.getScale(DpiInfo.instance.densityBucket)).toInt().toFloat()
                val screenHeight = deviceType.height
                return inspectorHeight / screenHeight < 0.45f
            }

            private fun isVisibleByDefault(): Boolean {
                return isTallPhone() || DeviceType.isTablet || DeviceType.isDesktop
            }
        }

        object LocationSearchController : OptionsNode("locationSearchController") {

            const val KEYBOARD_VISIBLE = true

            override fun doReadJson(json: JsonObject?) {
                // Assigns through the private alias, which forwards to isKeyboardVisible so the
                // change still passes through its observer.
                keyboardVisible = JsonHelpers.getBooleanOrDefault(json, "keyboardVisible", KEYBOARD_VISIBLE)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                // Written only when the keyboard is hidden, the one value that differs from the
                // default.
                JsonHelpers.putBooleanIfDiffers(parent, "keyboardVisible", isKeyboardVisible, KEYBOARD_VISIBLE)
            }

            var isKeyboardVisible by Delegates.observable(KEYBOARD_VISIBLE) { property, old, new ->
                invalidateOnChange(property, old, new)
            }

            @set:JvmName("setKeyboardVisibleAlias")
            private var keyboardVisible: Boolean
                get() = isKeyboardVisible
                set(value) {
                    isKeyboardVisible = value
                }
        }

        object LandscapeOrganizer : OptionsNode("landscapeOrganizer") {
            override fun doReadJson(json: JsonObject?) {
                // The JSON key is lastGeoLocationId while the property is lastGeoLocationCityId;
                // reading and writing use the same key.
                lastGeoLocationCityId = JsonHelpers.getString(json, "lastGeoLocationId")
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonHelpers.putString(parent, "lastGeoLocationId", lastGeoLocationCityId)
            }

            var lastGeoLocationCityId by Delegates.observable(null as String?) { property, old, new ->
                invalidateOnChange(property, old, new)
            }
        }

        const val VISIBLE = true

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonHelpers.getBooleanOrDefault(json, "visible", VISIBLE)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Omitted while the HUD is visible, so only a hidden HUD is stored.
            JsonHelpers.putBooleanIfDiffers(parent, "visible", isVisible, VISIBLE)
        }

        var isVisible by Delegates.observable(VISIBLE) { property, old, new ->
            invalidateOnChange(property, old, new)
        }

        @JvmField
        val inspector = Inspector
        @JvmField
        val locationSearchController = LocationSearchController
        @JvmField
        val landscapeOrganizer = LandscapeOrganizer

        /**
         * Children are attached in this order; Hud itself is attached to UiOptions in the outer
         * init block.
         */
        init {
            addChild(inspector)
            addChild(locationSearchController)
            addChild(landscapeOrganizer)
        }
    }

    @JvmField
    val hud = Hud

    init {
        addChild(hud)
    }

}
