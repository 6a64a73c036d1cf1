/*
 * Registers style initializers with the UI manager so that each skinned control class, or a named
 * style of one, gets its skins, fonts, paddings and sizes when it is initialized. The init block
 * pairs each initializer with a class and, for some, a style name. Each initializer casts the
 * control to the type it expects, so an entry has to name a class whose instances are of that
 * type. Most skins wrap a NineSlice, SliderBar or ColorShape in a PressableHighlight and give it
 * either color and alpha keys that the UI manager resolves or fixed override values. Sizes are
 * scaled by uiScale, often truncated to whole pixels, and several of them branch on tablet versus
 * phone and on right-to-left layout; the Defaults companion supplies the fixed gray, white and
 * alpha values.
 */
package app.gl.render

import app.core.BuildConfig
import settings.AppSettings
import app.debug2.Localizer
import settings.AppSettings.DeviceType
import app.hud.HudButton
import app.hud.LandscapePanel
import app.hud.ReportWeatherButton
import app.landscape.core.TextFieldFactory
import app.social.SocialLinkBar
import app.ui.skins.ToolbarSkin
import app.wallpaper.view.AlternateLandscapeView
import rs.lib.mp.gl.display.NineSlice
import rs.lib.mp.gl.display.SliderBar
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.PressableHighlight
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.gl.ui.UiStyleRegistry
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.ColorShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.ui.SkinnableContainer
import rs.lib.mp.ui.Tooltip
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.TimeIndicator
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.gl.ui.forecastPanel.DayTileSeparator
import yo.lib.gl.ui.forecastPanel.DayTileSkin
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.mp.gl.core.CoreStage

/**
 * The UI manager passed in here is what later resolves color keys such as "highlightColor",
 * "focusColor" and "backgroundColor" for the skins built below.
 */
class UiTheme(uiManager: UiManager) : ToolbarSkin(uiManager) {


    init {

        // A third argument is a style name, which lets several Button2 variants ("game-button",
        // "tv-button" and others) carry different initializers under the same class.
        addInitializer(BackgroundSkinInitializer(), ReportWeatherButton::class)
        addInitializer(FontStyleInit(), AppSettings::class)
        addInitializer(GameButtonSkin(), Button2::class, "game-button")
        addInitializer(AlarmPromptButtonSkin(), Button2::class, "alarm-prompt-button")
        addInitializer(LiveButtonSkin(), Button2::class, "yo-live-button")
        addInitializer(TvButtonSkin(), Button2::class, "tv-button")
        addInitializer(CloseButtonSkin(), Button2::class, "close-button")

        addInitializer(TooltipSkin(), Tooltip::class)
        // SkinnableContainer has three entries (PlainControlSkin here, ControlDefaultSkin and
        // DefaultSkinSetter below), and each one assigns defaultSkin, so whichever runs last
        // decides the skin that stays on the control.
        addInitializer(PlainControlSkin(), SkinnableContainer::class)
        addInitializer(TimeLabelSkin(), TimeLabel::class)
        addInitializer(TimeIndicatorSkin(), TimeIndicator::class)
        addInitializer(InspectorFolderSkin(), InspectorFolder::class)
        addInitializer(TemperatureIndicatorSkin(), TemperatureIndicator::class)
        // PhoneInspector and ClassicInspector each get a plain entry and a "background" entry;
        // both set the same fonts, and only the named one adds a background skin.
        addInitializer(PhoneInspectorStyle(), PhoneInspector::class)
        addInitializer(PhoneInspectorSkin(), PhoneInspector::class, "background")
        addInitializer(ClassicInspectorStyle(), ClassicInspector::class)
        addInitializer(ClassicInspectorSkin(), ClassicInspector::class, "background")
        addInitializer(CrumbBarSkin(), CrumbBar::class)
        addInitializer(WeatherFontInit(), SocialLinkBar::class)
        addInitializer(TimeBarSkin(), TimeBar::class)
        addInitializer(ForecastPanelSkin(), ForecastPanel::class)
        addInitializer(DayTileStyle(), DayTile::class)
        addInitializer(DayTileSeparatorSkin(), DayTileSeparator::class)
        addInitializer(ControlDefaultSkin(), SkinnableContainer::class)
        addInitializer(DefaultSkinSetter(), SkinnableContainer::class)
        // Each of these two entries gets its own ComponentDefaultSkin instance, which casts to
        // LandscapePanel, so the AlternateLandscapeView entry needs that view to be a
        // LandscapePanel.
        addInitializer(ComponentDefaultSkin(), LandscapePanel::class)
        addInitializer(ComponentDefaultSkin(), AlternateLandscapeView::class)
        addInitializer(SkinnedControlSkin(), HudButton::class)
    }

    /**
     * Builds a new display object on every call so that no two controls share a skin. The normal
     * state follows the "backgroundColor"/"backgroundAlpha" keys, and the pressed state switches
     * to the "darkBackground" keys.
     */
    private fun createPanelSkin(): DisplayObject {
        val nineSlice = NineSlice(roundRectSkin)
        val pressableHighlight = PressableHighlight(nineSlice)
        pressableHighlight.setNormalAlphaKey("backgroundAlpha")
        pressableHighlight.setNormalColorKey("backgroundColor")
        pressableHighlight.setPressedAlphaKey("darkBackgroundAlpha")
        pressableHighlight.setPressedColorKey("darkBackgroundColor")
        return pressableHighlight
    }

    /**
     * Uses the fixed Defaults values (0x7D7D7D at alpha 0.55) rather than keys looked up through
     * the UI manager.
     */
    private fun createPlainSkin(): ColorShape {
        val shape = ColorShape()
        shape.setColor(Defaults.backgroundColor)
        shape.setAlpha(Defaults.backgroundAlpha)
        return shape
    }

    /**
     * Same flat fill as createPlainSkin, for a DayTileSeparator's selected skin.
     */
    private fun createSeparatorSkin(): DisplayObject {
        val shape = ColorShape()
        shape.setColor(Defaults.backgroundColor)
        shape.setAlpha(Defaults.backgroundAlpha)
        return shape
    }

    /**
     * Runs the BackgroundSkinInitializer setup first and then replaces the font, so the small font
     * wins over whatever the parent assigned; the cast requires the control to be a Button2.
     */
    private inner class FontStyleInit : BackgroundSkinInitializer() {
        override fun initialize(control: UiControl) {
            super.initialize(control)
            val button = control as Button2
            button.fontStyle = smallFontStyle
        }
    }

    private inner class TooltipSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val tooltip = control as Tooltip
            // The pointer is pivoted at half its width, so its x position refers to its center; a
            // 20-pixel-wide pointer gets pivotX 10.
            val region = CoreStage.instance.uiAtlas.findRegion("tooltip-pointer")
            val pointer = Bitmap2(region)
            pointer.pivotX = pointer.width / 2.0f
            tooltip.tooltipSkin = rs.lib.mp.ui.TooltipSkin(pointer)
            // The highlight color is read from the UI manager once, when the tooltip is
            // initialized.
            val color = uiManager.getColor("highlightColor")
            tooltip.fontStyle = smallFontStyle
            tooltip.setTooltipColor(color)
        }
    }

    /**
     * Pairs the fixed-color flat fill with a focused skin, so focusable containers still show a
     * distinct state.
     */
    private inner class PlainControlSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val container = control as SkinnableContainer
            container.defaultSkin = createPlainSkin()
            container.focusedSkin = createFocusedSkin()
        }
    }

    /**
     * The panel is built inline instead of through createPanelSkin so it can be named "skin", and
     * the button's own alpha and color follow the "alpha"/"color" keys.
     */
    private inner class SkinnedControlSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val button = control as HudButton

            button.setAlphaStyle("alpha")
            button.setColorStyle("color")

            val nineSlice = NineSlice(roundRectSkin)
            val pressableHighlight = PressableHighlight(nineSlice)
            pressableHighlight.name = "skin"
            pressableHighlight.setNormalAlphaKey("backgroundAlpha")
            pressableHighlight.setNormalColorKey("backgroundColor")
            pressableHighlight.setPressedAlphaKey("darkBackgroundAlpha")
            pressableHighlight.setPressedColorKey("darkBackgroundColor")
            button.defaultSkin = pressableHighlight
            button.setFocusedSkin(createFocusedSkin())
        }
    }

    /**
     * The minimum touch height is 60 units; at uiScale 2 that is 120 pixels. The paddings (8
     * vertical, 16 horizontal) are not truncated, so at uiScale 1.5 they come out to 12 and 24.
     */
    private inner class GameButtonSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val button = control as Button2
            applyButtonStyle(button)
            button.minTouchHeight = 60f * uiScale

            button.setPaddingTop(uiScale * 8f)
            button.setPaddingBottom(8f * uiScale)
            button.setPaddingLeft(uiScale * 16f)
            button.setPaddingRight(16f * uiScale)
            // Unlike HudButton, this button clears its alpha and color style keys, and the look
            // comes from the fixed values set on the label and the highlight below.
            button.setAlphaStyle(null)
            button.setColorStyle(null)
            // The label is opaque white in the medium font, so its color does not depend on any
            // manager key.
            val label = TextFieldFactory.createDefault(mediumFontStyle)
            label.setColor(0xFFFFFF)
            label.setAlpha(1f)
            button.setLabel(label)
            val nineSlice = NineSlice(roundRectSkin)
            val pressableHighlight = PressableHighlight(nineSlice)
            pressableHighlight.name = "skin"
            // Fixed values replace key lookups here: an alpha override of 0.8, color 0x113F6F for
            // both the override and the pressed state, and a normal alpha of 0.6.
            pressableHighlight.setAlphaOverride(0.8f)
            pressableHighlight.setColorOverride(0x113F6F)
            pressableHighlight.setPressedColor(0x113F6F)
            pressableHighlight.setNormalAlpha(0.6f)

            button.defaultSkin = pressableHighlight
        }
    }


    private inner class AlarmPromptButtonSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val button = control as Button2
            applyButtonStyle(button)
            // Uses the same 8-unit padding on all four sides; at uiScale 1.5 every side gets 12.
            val horizontalPadding = uiScale * 8f
            val verticalPadding = 8f * uiScale
            button.setPaddingLeft(horizontalPadding)
            button.setPaddingRight(horizontalPadding)
            button.setPaddingTop(verticalPadding)
            button.setPaddingBottom(verticalPadding)

            val nineSlice = NineSlice(roundRectSkin)
            val pressableHighlight = PressableHighlight(nineSlice)
            pressableHighlight.name = "skin"
            // Fixed values again: alpha override 0.4, color 0x222222 for both the override and the
            // pressed state, and a normal alpha of 0.8.
            pressableHighlight.setAlphaOverride(0.4f)
            pressableHighlight.setColorOverride(0x222222)
            pressableHighlight.setNormalAlpha(0.8f)
            pressableHighlight.setPressedColor(0x222222)

            button.defaultSkin = pressableHighlight
        }
    }

    /**
     * Builds a two-skin live button that mirrors itself for right-to-left locales and sizes its
     * padding and touch area differently on tablets and phones.
     */
    private inner class LiveButtonSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val button = control as Button2
            val uiAtlas = CoreStage.instance.uiAtlas
            button.supportsRtl = true

            val backgroundSkin = SliderBar(liveButtonSkin)
            // The SliderBar is flipped horizontally in right-to-left layouts so the background
            // shape faces the other way.
            if (Localizer.rightToLeft) backgroundSkin.scaleX = -1f
            val upSkin = PressableHighlight(backgroundSkin)
            upSkin.name = "skin"
            upSkin.setNormalAlphaKey("backgroundAlpha")
            upSkin.setNormalColorKey("backgroundColor")
            upSkin.setPressedAlphaKey("darkBackgroundAlpha")
            upSkin.setPressedColorKey("darkBackgroundColor")
            button.setAlphaStyle("alpha")
            button.setColorStyle("color")
            // This second assignment replaces the "skin" name set above, so the default skin ends
            // up named "liveButton upSkin", while the focused skin below keeps the name "skin".
            upSkin.name = "liveButton upSkin"
            button.defaultSkin = upSkin
            // The focused skin needs its own SliderBar, flipped the same way, and it draws at full
            // alpha in the "focusColor" key.
            val backgroundSkin2 = SliderBar(liveButtonSkin)
            if (Localizer.rightToLeft) backgroundSkin2.scaleX = -1f
            val focusedSkin = PressableHighlight(backgroundSkin2)
            focusedSkin.name = "skin"
            focusedSkin.setAlphaOverride(1f)
            focusedSkin.setNormalColorKey("focusColor")
            focusedSkin.setNormalAlpha(1f)
            button.setFocusedSkin(focusedSkin)
            button.isFocusable = true

            // The gap is truncated to whole pixels: at uiScale 1.5, 12 × 1.5 = 18; at 1.3 it is
            // 15.6, which truncates to 15.
            button.setGap((12f * uiScale).toInt().toFloat())

            var paddingRight: Float
            var paddingLeft: Float
            // On a tablet, vertical padding is zero and the horizontal values are 5 and 8 units.
            // On a phone they are 10 vertical and 20 on each side, each truncated; at uiScale 1.33
            // that gives 13 and 26.
            if (DeviceType.isTablet()) {
                button.setPaddingTop(0f * uiScale)
                button.setPaddingBottom(0f * uiScale)
                paddingLeft = 5 * uiScale
                paddingRight = 8 * uiScale
            } else {
                button.setPaddingTop((10f * uiScale).toInt().toFloat())
                button.setPaddingBottom((10f * uiScale).toInt().toFloat())
                paddingLeft = (20f * uiScale).toInt().toFloat()
                paddingRight = (20f * uiScale).toInt().toFloat()
            }
            // In right-to-left layouts the left padding takes paddingRight, while the right
            // padding is always paddingRight. On a tablet at uiScale 2, RTL gives 16/16 and LTR
            // gives 10/16.
            button.setPaddingLeft((if (Localizer.rightToLeft) paddingRight else paddingLeft).toInt().toFloat())
            button.setPaddingRight(paddingRight.toInt().toFloat())
            button.setLabel(TextFieldFactory.createDefault(mediumFontStyle))
            // The minimum size (70 × 35) is truncated to whole pixels, but the minimum touch size
            // (30 × 75) is left fractional.
            button.setMinWidth((70 * uiScale).toInt().toFloat())
            button.setMinHeight((35 * uiScale).toInt().toFloat())
            button.minTouchWidth = 30 * uiScale
            button.minTouchHeight = 75 * uiScale
            val regionIcon = Bitmap2(uiAtlas.findRegion("live-rewind"))
            button.setIcon(regionIcon)
            // The icon is mirrored in RTL and its pivot moves by +12 units; in LTR the pivot moves
            // by −5 units instead. At uiScale 2 that is +24 or −10 pixels.
            if (Localizer.rightToLeft) {
                regionIcon.scaleX = -1f
                regionIcon.pivotX += 12f * uiScale
            } else {
                regionIcon.pivotX -= 5 * uiScale
            }
            button.setTintColor(Defaults.whiteColor)
            button.setAlignment(0)
        }
    }


    /**
     * Gives the button 4-unit padding on every side and a square minimum of 53 units; at uiScale 2
     * that is 8 pixels of padding and a minimum of 106 × 106.
     */
    private inner class TvButtonSkin : UiStyleRegistry.Initializer() {

        override fun initialize(control: UiControl) {

            val button = control as Button2

            applyButtonStyle(button)
            val horizontalPadding =  4 * uiScale
            button.setPaddingTop(horizontalPadding)
            button.setPaddingBottom(horizontalPadding)
            button.setPaddingLeft(horizontalPadding)
            button.setPaddingRight(horizontalPadding)
            val minSize = 53 * uiScale
            button.setMinWidth(minSize)
            button.setMinHeight(minSize)
            button.fontStyle = mediumFontStyle
            button.defaultSkin = createPanelSkin()
            button.setFocusedSkin(createFocusedSkin())
            button.isFocusable = true
        }
    }

    /**
     * Only the normal-state keys are set on the circle highlight, unlike the panels that also set
     * "darkBackground" keys for the pressed state.
     */
    private inner class CloseButtonSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val button = control as Button2

            val uiAtlas = CoreStage.instance.uiAtlas
            val pressableHighlight = PressableHighlight(uiAtlas.requireImage("small-circle"))
            pressableHighlight.setNormalAlphaKey("backgroundAlpha")
            pressableHighlight.setNormalColorKey("backgroundColor")
            button.defaultSkin = pressableHighlight
            button.setAlphaStyle("alpha")
            button.setColorStyle("color")

            // requireImage is used for both the circle and the close icon.
            button.setIcon(uiAtlas.requireImage("small-close-icon"))
        }
    }

    /**
     * TimeLabel has an entry, but the initializer leaves the label as it was constructed.
     */
    private inner class TimeLabelSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {}
    }

    /**
     * The indicator gets the shared panel as its default skin, and its transparent skin is set to
     * null.
     */
    private inner class TimeIndicatorSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val indicator = control as TimeIndicator
            indicator.defaultSkin = createPanelSkin()
            indicator.setTransparentSkin(null)
        }
    }

    /**
     * Builds the same panel as createPanelSkin but names it "skin" and assigns it to the folder's
     * skin property rather than to defaultSkin.
     */
    private inner class InspectorFolderSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val instance = control as InspectorFolder
            val coreSkin = PressableHighlight(NineSlice(roundRectSkin))
            coreSkin.name = "skin"
            coreSkin.setNormalAlphaKey("backgroundAlpha")
            coreSkin.setNormalColorKey("backgroundColor")
            coreSkin.setPressedAlphaKey("darkBackgroundAlpha")
            coreSkin.setPressedColorKey("darkBackgroundColor")
            instance.skin = coreSkin
        }
    }

    /**
     * Phones use 1.4 times the tablet size. At uiScale 1, a phone gets 196 × 63 and a tablet 140 ×
     * 45, and the touch area adds 40 units to each dimension, giving 236 × 103 on a phone.
     */
    private inner class TemperatureIndicatorSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val temperatureIndicator = control as TemperatureIndicator
            val mediumWidth = 140 * uiScale
            val mediumHeight = 45 * uiScale
            val isTablet = DeviceType.isTablet()
            val width = if (!isTablet) 1.4f * mediumWidth else mediumWidth
            val height = if (!isTablet) 1.4f * mediumHeight else mediumHeight

            temperatureIndicator.setSize(width, height)
            temperatureIndicator.minTouchHeight = height + 40f * uiScale
            temperatureIndicator.minTouchWidth = width + 40f * uiScale
            temperatureIndicator.fontStyle = temperatureFontStyle
        }
    }

    /**
     * The default skin is the dark skin. The selected skin combines a rounded tab in front with an
     * inverted tab behind it.
     */
    private inner class DayTileStyle : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val tile = control as DayTile
            tile.defaultSkin = createDarkSkin()

            // The front highlight uses the same keys for normal and pressed, so pressing does not
            // change its appearance; the back does the same with the dark keys.
            val pressableHighlightFront = PressableHighlight(NineSlice(roundTabSkin))
            pressableHighlightFront.name = "front"
            pressableHighlightFront.setNormalAlphaKey("backgroundAlpha")
            pressableHighlightFront.setNormalColorKey("backgroundColor")
            pressableHighlightFront.setPressedAlphaKey("backgroundAlpha")
            pressableHighlightFront.setPressedColorKey("backgroundColor")

            val pressableHighlightBack = PressableHighlight(NineSlice(roundTabInvertedSkin))
            pressableHighlightBack.name = "back"
            pressableHighlightBack.setNormalAlphaKey("darkBackgroundAlpha")
            pressableHighlightBack.setNormalColorKey("darkBackgroundColor")
            pressableHighlightBack.setPressedAlphaKey("darkBackgroundAlpha")
            pressableHighlightBack.setPressedColorKey("darkBackgroundColor")

            val skin = DayTileSkin(pressableHighlightFront, pressableHighlightBack)
            skin.name = "skin"
            tile.setSelectedSkin(skin)
            // Focus skins and the white focused color are set only when the build is not lite, so
            // in lite builds the tile keeps whatever focus settings it was constructed with.
            if (!BuildConfig.isLite) {
                // The focused front draws at full alpha in "focusColor", and the focused back
                // keeps the normal dark keys, so the two tabs stay distinguishable.
                val tileFrontFocusedSkin = PressableHighlight(NineSlice(roundTabSkin))
                tileFrontFocusedSkin.name = "frontFocusedSkin"
                tileFrontFocusedSkin.setAlphaOverride(1f)
                tileFrontFocusedSkin.setNormalColorKey("focusColor")
                tileFrontFocusedSkin.setNormalAlpha(1f)

                val tileBackFocusedSkin = PressableHighlight(NineSlice(roundTabInvertedSkin))
                tileBackFocusedSkin.name = "backFocusedSkin"
                tileBackFocusedSkin.setNormalAlphaKey("darkBackgroundAlpha")
                tileBackFocusedSkin.setNormalColorKey("darkBackgroundColor")
                val tileFocusedSkin = DayTileSkin(tileFrontFocusedSkin, tileBackFocusedSkin)
                tileFocusedSkin.name = "skin"
                tile.focusedSkin = tileFocusedSkin
                tile.focusedColor = Defaults.whiteColor
            }
            tile.smallFontStyle = smallFontStyle
            tile.mediumFontStyle = mediumFontStyle
        }
    }

    /**
     * Sets the medium font as the main font; the "background" entry below repeats these font
     * assignments and also adds the panel.
     */
    private inner class ClassicInspectorStyle : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
        }
    }

    private inner class ClassicInspectorSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle

            // The background sets only normal-state keys, with no pressed variant.
            val backgroundSkin = PressableHighlight(NineSlice(roundRectSkin))
            backgroundSkin.setNormalAlphaKey("backgroundAlpha")
            backgroundSkin.setNormalColorKey("backgroundColor")
            backgroundSkin.name = "skin"
            inspector.skin = backgroundSkin
        }
    }

    /**
     * The phone inspector uses the small font as its main font and the time font for wind, and it
     * draws its text in white.
     */
    private inner class PhoneInspectorStyle : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            inspector.windFontStyle = timeFontStyle
            inspector.fontColor = Defaults.whiteColor
        }
    }

    private inner class PhoneInspectorSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            inspector.windFontStyle = timeFontStyle
            inspector.fontColor = Defaults.whiteColor

            val backgroundSkin = PressableHighlight(NineSlice(roundRectSkin))
            backgroundSkin.setNormalAlphaKey("backgroundAlpha")
            backgroundSkin.setNormalColorKey("backgroundColor")
            backgroundSkin.name = "skin"
            inspector.skin = backgroundSkin
        }
    }

    /**
     * Builds the time bar's day panels, separator, time stripe, cursor and layer sizes, with
     * separate tablet and phone dimensions.
     */
    private inner class TimeBarSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {

            val timeBar = control as TimeBar
            val todaySlice = NineSlice(roundRectSkin)
            // Three of the four corners of the today slice are replaced; the bottom-right corner
            // is left as it is in roundRectSkin.
            todaySlice.replaceTopLeft()
            todaySlice.replaceTopRight()
            todaySlice.replaceBottomLeft()
            val todaySkin = PressableHighlight(todaySlice)
            todaySkin.name = "skin"
            todaySkin.setNormalAlphaKey("backgroundAlpha")
            todaySkin.setNormalColorKey("backgroundColor")
            timeBar.todaySkin = todaySkin

            val tomorrowSkin = PressableHighlight(NineSlice(roundRectSkin))
            tomorrowSkin.name = "skin"
            tomorrowSkin.setNormalAlphaKey("backgroundAlpha")
            tomorrowSkin.setNormalColorKey("backgroundColor")
            timeBar.tomorrowSkin = tomorrowSkin

            // The separator is a flat ColorShape driven by the dark keys, not a NineSlice.
            val separatorSkin = PressableHighlight(ColorShape())
            separatorSkin.name = "skin"
            separatorSkin.setNormalAlphaKey("darkBackgroundAlpha")
            separatorSkin.setNormalColorKey("darkBackgroundColor")
            timeBar.separatorSkin = separatorSkin
            // Tablet values are set first and then overwritten on phones, and all of them are
            // floored. At uiScale 1.5, a tablet gets height 96, margin 37 and gap 6; a phone gets
            // 127, 60 and 6.
            var height = Math.floor((64 * uiScale).toDouble()).toFloat()
            timeBar.sideMargin = Math.floor((25 * uiScale).toDouble()).toFloat()
            timeBar.gap = Math.floor((4 * uiScale).toDouble()).toFloat()
            if (!DeviceType.isTablet()) {
                height = Math.floor((85 * uiScale).toDouble()).toFloat()
                timeBar.sideMargin = Math.floor((40 * uiScale).toDouble()).toFloat()
                // The gap is 4 units on both device types, so this reassignment produces the same
                // value.
                timeBar.gap = Math.floor((4 * uiScale).toDouble()).toFloat()
            }

            timeBar.height = height
            val timeStripe = SliderBar(timeStripeSkin)
            timeStripe.name = "timeStripe"
            timeBar.timeLayer.setStripe(timeStripe)

            // The time layer is 24 units tall on phones and 15 on tablets, and this value is not
            // floored.
            var timeLayerHeight = 24 * uiScale
            if (DeviceType.isTablet()) {
                timeLayerHeight = 15 * uiScale
            }
            timeBar.timeLayer.height = timeLayerHeight

            // The body and the dot are separate Bitmap2 objects built from the same cursorSkin.
            // invalidateAll runs after all four parts are assigned.
            val cursor = timeBar.cursor
            cursor.body = Bitmap2(cursorSkin)
            cursor.shadow = Bitmap2(cursorShadowSkin)
            cursor.dot = Bitmap2(cursorSkin)
            cursor.glow = Bitmap2(cursorGlowSkin)
            cursor.invalidateAll()
            val temperatureLayer = timeBar.temperatureLayer
            temperatureLayer.fontStyle = mediumFontStyle
            // The temperature layer is 24 units tall on phones and 21.5 on tablets, so at uiScale
            // 2 it is 48 or 43 pixels.
            var temperatureLayerHeight = 24f * uiScale
            if (DeviceType.isTablet()) {
                temperatureLayerHeight = 21.5f * uiScale
            }
            temperatureLayer.height = temperatureLayerHeight
            timeBar.timeLayer.fontStyle = smallTimeFontStyle
        }
    }

    /**
     * The panel takes its fill as a plain color and alpha (0x7D7D7D at 0.55) from Defaults rather
     * than as a display-object skin.
     */
    private inner class ForecastPanelSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val forecastPanel = control as ForecastPanel
            forecastPanel.background = Defaults.grayColor
            forecastPanel.backgroundAlpha = Defaults.backgroundAlpha
        }
    }

    /**
     * The default state uses the dark skin and the selected state uses the flat Defaults fill, a
     * separate object from the day tiles' skins.
     */
    private inner class DayTileSeparatorSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val dayTileSeparator = control as DayTileSeparator
            dayTileSeparator.defaultSkin = createDarkSkin()
            dayTileSeparator.setSelectedSkin(createSeparatorSkin())
        }
    }

    /**
     * Both crumb textures are fetched with requireRegion from the shared UI atlas.
     */
    private inner class CrumbBarSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val crumbBar = control as CrumbBar
            val uiAtlas = CoreStage.instance.uiAtlas
            crumbBar.setSelectedCrumbTexture(uiAtlas.requireRegion("android-crumb-selected"))
            crumbBar.setCrumbTexture(uiAtlas.requireRegion("android-crumb"))
        }
    }

    /**
     * The initializer only sets the bar's font to the small style.
     */
    private inner class WeatherFontInit : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val widget = control as SocialLinkBar

            widget.fontStyle = smallFontStyle
        }
    }

    /**
     * Each call assigns a new panel, so the containers never share one display object.
     */
    private inner class ControlDefaultSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            (control as SkinnableContainer).defaultSkin = createPanelSkin()
        }
    }

    /**
     * This initializer does the same thing as ControlDefaultSkin, and both are registered for
     * SkinnableContainer.
     */
    private inner class DefaultSkinSetter : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            (control as SkinnableContainer).defaultSkin = createPanelSkin()
        }
    }

    /**
     * Casts to LandscapePanel whichever class the entry was registered for.
     */
    private inner class ComponentDefaultSkin : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            (control as LandscapePanel).defaultSkin = createPanelSkin()
        }
    }

    /**
     * The setters are private, so these values change only inside the companion. backgroundColor
     * is private and equal to grayColor, and it feeds the flat fills in createPlainSkin and
     * createSeparatorSkin.
     */
    companion object Defaults {
        var backgroundAlpha = 0.55f
            private set
        var grayColor = 0x7D7D7D
            private set

        /**
         * Used for the live button tint, the day tile focused color and the phone inspector's font
         * color.
         */
        var whiteColor = 0xFFFFFF
            private set
        private var backgroundColor = 0x7D7D7D
    }
}
