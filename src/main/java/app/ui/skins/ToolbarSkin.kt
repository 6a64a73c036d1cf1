/*
 * Turns the stage's UI atlas into nine-slice, split and plain texture regions, derives font sizes
 * from device type and UI scale, and registers initializers that later style buttons, a header bar
 * and a refresh indicator. Sizes follow uiManager.scale through getters, but init reads them once,
 * so the textures and font styles keep the scale that held at construction. The initializers share
 * applyButtonStyle and the create*Skin helpers, and each call builds fresh highlight objects for
 * its control instead of sharing one instance.
 */
package app.ui.skins

import app.landscape.core.FontStyle
import app.guide.HeaderLocationButton
import app.guide.ScreenHeaderBar
import math.FloatMath
import rs.lib.mp.gl.display.NineSlice
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.PressableHighlight
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.gl.ui.UiStyleRegistry
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.ui.SkinnableContainer
import settings.AppSettings.DeviceType
import app.texture2.NineSliceTexture
import app.texture2.TextureSplit
import yo.lib.mp.gl.core.FontFamily
import yo.lib.mp.gl.core.CoreStage
import kotlin.math.floor

/**
 * Builds the shared skin textures and font styles once from the stage's UI atlas and registers
 * per-control initializers; uiManager.stage must be a CoreStage or construction throws.
 */
open class ToolbarSkin(
        val uiManager: UiManager
        ): UiStyleRegistry() {

    private val cursorDotSkin: TextureRegion
    protected val roundRectSkin: NineSliceTexture
    protected val roundTabSkin: NineSliceTexture
    protected val roundTabInvertedSkin: NineSliceTexture
    protected val liveButtonSkin: TextureSplit
    protected val timeStripeSkin: TextureSplit
    protected val cursorSkin: TextureRegion
    protected val cursorShadowSkin: TextureRegion
    protected val cursorGlowSkin: TextureRegion

    /**
     * Read through the getter each time rather than cached, so it always reflects the current
     * uiManager.stage.
     */
    val uiAtlas: TextureAtlas
        get() {
            return (uiManager.stage as CoreStage).uiAtlas
        }

    /**
     * Read live from uiManager.scale; every size getter below multiplies by it, so their results
     * move with the scale.
     */
    protected val uiScale: Float
        get() {
            return uiManager.scale
        }

    private val cursorWidth: Int
        get() {
            // A phone gets 15 and any other device 17, times uiScale and rounded: at uiScale 2
            // that is 30 or 34.
            return if (DeviceType.isPhone()) {
                FloatMath.round(15 * uiScale)
            } else FloatMath.round(17 * uiScale)
        }

    private val liveButtonSize: Int
        get() {
            val deviceType = DeviceType
            // Phone is checked before large tablet, giving 16, 26 or 32 scaled, so at uiScale 2 a
            // large tablet gets 52 and any other non-phone device 64.
            if (deviceType.isPhone()) {
                return FloatMath.round(16 * uiScale)
            }
            return if (deviceType.isLargeTablet()) {
                FloatMath.round(26 * uiScale)
            } else FloatMath.round(32 * uiScale)
        }

    private val cursorHeight: Int
        get() {
            val deviceType = DeviceType
            // Both tablet kinds get 21 and everything else 18; at uiScale 2 that is 42 or 36.
            return if (deviceType.isTablet() ||
                    deviceType.isLargeTablet()
            ) {
                FloatMath.round(21 * uiScale)
            } else FloatMath.round(18 * uiScale)
        }

    protected val cursorShadowSize: Int
        get() {
            // Phone 12, otherwise 18, scaled and rounded.
            return if (DeviceType.isPhone()) {
                FloatMath.round(12 * uiScale)
            } else FloatMath.round(18 * uiScale)
        }

    protected val cursorGlowSize: Int
        get() {
            // Phone 43, otherwise 50; at uiScale 2 a phone gets 86.
            return if (DeviceType.isPhone()) {
                FloatMath.round(43 * uiScale)
            } else FloatMath.round(50 * uiScale)
        }

    protected val cursorDotSize: Int
        get() {
            val deviceType = DeviceType
            // Large tablet is tested before phone, so it gets 35 while phones get 29 and the
            // remaining devices 42, all scaled.
            if (deviceType.isLargeTablet()) {
                return FloatMath.round(35 * uiScale)
            }
            return if (deviceType.isPhone()) {
                FloatMath.round(29 * uiScale)
            } else FloatMath.round(42 * uiScale)
        }

    init {
        val roundRectTexture = uiAtlas.requireRegion("round-rect")
        // The round-rect frame keeps fractional values, so at uiScale 1.5 it is 18, 18, 6 and 7.5,
        // whereas the tab frames below floor each value, e.g. 6 * 1.5 gives 9 and 16 * 1.5 gives
        // 24.
        val roundRectFrame = Rectangle((12 * uiScale),
                (12 * uiScale),
                (4 * uiScale),
                (5 * uiScale))
        roundRectSkin = NineSliceTexture(roundRectTexture, roundRectFrame)

        val roundTabTexture = uiAtlas.requireRegion("round-tab")
        val roundTabFrame = Rectangle(floor(6 * uiScale),
                floor(6 * uiScale),
                floor(16 * uiScale),
                floor(6 * uiScale))
        roundTabSkin = NineSliceTexture(roundTabTexture, roundTabFrame)

        // Uses the same frame values as round-tab, so both tab skins are sliced identically.
        val roundTabInvertedTexture = uiAtlas.requireRegion("round-tab-inverted")
        val roundTabInvertedFrame = Rectangle(floor(6 * uiScale),
                floor(6 * uiScale),
                floor(16 * uiScale),
                floor(6 * uiScale))
        roundTabInvertedSkin = NineSliceTexture(roundTabInvertedTexture, roundTabInvertedFrame)

        // Split values are scaled like the frames; only this split passes the explicit
        // "horizontal" argument.
        liveButtonSkin = TextureSplit(
                uiAtlas.requireRegion("live-button-up"), 15 * uiScale, 2 * uiScale, "horizontal"
        )

        val timeStripeTexture = uiAtlas.requireRegion("time-stripe-round")
        timeStripeSkin = TextureSplit(timeStripeTexture, 14 * uiScale, 5 * uiScale)

        // The !! makes construction throw NullPointerException if any of these four cursor regions
        // is missing from the atlas.
        cursorSkin = uiAtlas.findRegion("cursor")!!
        cursorShadowSkin = uiAtlas.findRegion("cursor-shadow")!!
        cursorDotSkin = uiAtlas.findRegion("cursor-dot")!!
        cursorGlowSkin = uiAtlas.findRegion("cursor-glow")!!

        // Each font size comes from one of the size getters, evaluated once here: on a non-large
        // tablet at uiScale 2, mediumFontStyle gets cursorHeight 42 and timeFontStyle gets
        // cursorDotSize 84.
        smallFontStyle = FontStyle(FontFamily.defaultFamily, cursorWidth)
        mediumFontStyle = FontStyle(FontFamily.defaultFamily, cursorHeight)
        timeFontStyle = FontStyle(FontFamily.lightFontFamily, cursorDotSize)
        ampmFontStyle = FontStyle(FontFamily.defaultFamily, liveButtonSize)
        smallTimeFontStyle = FontStyle(FontFamily.defaultFamily, cursorShadowSize)
        temperatureFontStyle = FontStyle(FontFamily.lightFontFamily, cursorGlowSize)

        // Button2 has a plain registration with the round-rect background and a second one under
        // the "yo-transparent-button" style name with the transparent initializer.
        addInitializer(BackgroundSkinInitializer(), Button2::class)
        addInitializer(TransparentButtonInitializer(), Button2::class, "yo-transparent-button")
        addInitializer(DefaultSkinInitializer(), HeaderLocationButton::class)
        addInitializer(MenuItemInitializer(), ScreenHeaderBar::class)
        addInitializer(IconInitializer(), RefreshIndicator::class)
    }

    /**
     * Empty, so the textures and font styles built in init stay held in their fields.
     */
    override fun onClear() {

    }

    /**
     * Alpha override 1 with the "focusColor" key, named "skin" like the other Sprite-backed
     * highlights.
     */
    protected fun createFocusedSkin(): PressableHighlight {
        val highlight = PressableHighlight(Sprite())
        highlight.name = "skin"
        highlight.setAlphaOverride(1f)
        highlight.setNormalColorKey("focusColor")
        highlight.setNormalAlpha(1f)
        return highlight
    }

    /**
     * Normal state uses the dark background keys and pressed state the plain background keys, the
     * reverse of BackgroundSkinInitializer; ScreenHeaderBar.setSkin receives it as a
     * DisplayObject.
     */
    protected fun createDarkSkin(): DisplayObject {
        val highlight = PressableHighlight(Sprite())
        highlight.name = "skin"
        highlight.setNormalAlphaKey("darkBackgroundAlpha")
        highlight.setNormalColorKey("darkBackgroundColor")
        highlight.setPressedAlphaKey("backgroundAlpha")
        highlight.setPressedColorKey("backgroundColor")
        return highlight
    }

    /**
     * Built without a Sprite or the "skin" name, with a 0 alpha override and the same dark keys
     * for normal and pressed; each call returns a new instance for the caller's control.
     */
    protected fun createTransparentSkin(): PressableHighlight {
        val highlight = PressableHighlight()
        highlight.setNormalAlphaKey("darkBackgroundAlpha")
        highlight.setNormalColorKey("darkBackgroundColor")
        highlight.setAlphaOverride(0f)
        highlight.setPressedAlphaKey("darkBackgroundAlpha")
        highlight.setPressedColorKey("darkBackgroundColor")
        return highlight
    }

    /**
     * Visual minimum is 33 and touch minimum 44, both scaled, so at uiScale 2 a button is at least
     * 66 drawn but 88 touchable; it reads mediumFontStyle, which init has already set.
     */
    protected fun applyButtonStyle(button: Button2) {
        button.setPaddingTop((4 * uiScale))
        button.setPaddingBottom((4 * uiScale))
        button.setPaddingLeft((8 * uiScale))
        button.setPaddingRight((8 * uiScale))
        button.setGap(6 * uiScale)
        button.setMinWidth((33 * uiScale))
        button.setMinHeight((33 * uiScale))
        button.minTouchWidth = (44 * uiScale)
        button.minTouchHeight = (44 * uiScale)
        button.fontStyle = mediumFontStyle
        button.setAlphaStyle("alpha")
        button.setColorStyle("color")
    }

    open inner class BackgroundSkinInitializer : UiStyleRegistry.Initializer() {
        /**
         * Open, so subclasses can override it; each button gets its own round-rect NineSlice whose
         * normal state uses the background keys and pressed state the dark ones.
         */
        override fun initialize(control: UiControl) {
            val button = control as Button2
            applyButtonStyle(button)

            val skin = NineSlice(roundRectSkin)
            val highlight = PressableHighlight(skin)
            highlight.name = "skin"
            highlight.setNormalAlphaKey("backgroundAlpha")
            highlight.setNormalColorKey("backgroundColor")
            highlight.setPressedAlphaKey("darkBackgroundAlpha")
            highlight.setPressedColorKey("darkBackgroundColor")

            button.defaultSkin = highlight
        }
    }

    private inner class TransparentButtonInitializer : UiStyleRegistry.Initializer() {
        /**
         * Applies the shared sizing and font, then gives the button fresh transparent default and
         * focused skins.
         */
        override fun initialize(control: UiControl) {
            val button = control as Button2
            applyButtonStyle(button)
            button.defaultSkin = createTransparentSkin()
            button.setFocusedSkin(createFocusedSkin())
        }
    }

    private inner class DefaultSkinInitializer : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            // The cast throws ClassCastException if the registered control is not a
            // SkinnableContainer.
            val container = control as SkinnableContainer
            container.defaultSkin = createTransparentSkin()
        }
    }

    private inner class MenuItemInitializer : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val background = control as ScreenHeaderBar
            // Offset is 0 at any scale; the dark skin and medium font are set per bar.
            background.setOffset((0 * uiScale))
            background.setSkin(createDarkSkin())
            background.setFontStyle(mediumFontStyle)
        }
    }

    private inner class IconInitializer : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val b = control as RefreshIndicator
            // Reads the atlas through CoreStage.instance instead of uiManager.stage, so it relies on
            // that singleton being the same stage.
            val uiAtlas = CoreStage.instance.uiAtlas
            // Each indicator gets two new Bitmap2 objects, both read from the singleton stage's
            // atlas.
            b.circle = Bitmap2(uiAtlas.requireRegion("ic_circle_container_24dp"))
            b.icon = Bitmap2(uiAtlas.requireRegion("ic_refresh_white_24dp"))
        }
    }
}
