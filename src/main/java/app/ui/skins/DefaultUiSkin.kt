/*
 * Builds the default style registry for Button2 controls. The constructor reads the UI manager's
 * scale and derives two font sizes from it. It also builds a scaled nine-slice background from the
 * "round-rect" region of the core UI atlas, then registers an initializer for Button2. When the
 * registry initializes a Button2, the initializer sets its font, padding, size limits and style
 * keys, then gives it a pressable highlight built on the shared background texture.
 */
package app.ui.skins

import settings.AppSettings
import rs.lib.mp.gl.display.NineSlice
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.PressableHighlight
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.gl.ui.UiStyleRegistry
import rs.lib.mp.pixi.Rectangle
import app.landscape.core.FontStyle
import app.texture2.NineSliceTexture
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.core.FontFamily
import kotlin.math.roundToInt

internal class DefaultUiSkin(uiManager: UiManager) : UiStyleRegistry() {
    private val backgroundSkin: NineSliceTexture
    private var scale = 1f

    init {
        // The scale is read only here, so every size computed below is fixed at this value.
        scale = uiManager.getScale()
        addInitializer(ControlInitializer(), Button2::class)

        // The size comes from getPaddingSize, which is 15 or 17 times scale. At scale 1.5 this is
        // 23 on small screens (22.5 rounds up) and 26 otherwise.
        smallFontStyle = FontStyle(FontFamily.defaultFamily, getPaddingSize())
        mediumFontStyle = FontStyle(FontFamily.defaultFamily, getIconSize())

        val atlas = checkNotNull(CoreStage.instance.uiAtlas)
        val region = checkNotNull(atlas.findRegion("round-rect"))
        // The margins scale with the UI: at scale 2 they are 24, 24, 8 and 10.
        val buttonSkinMargin = Rectangle(12f * scale, 12f * scale, 4 * scale, 5 * scale)
        backgroundSkin = NineSliceTexture(region, buttonSkinMargin)
    }


    override fun onClear() {
    }

    private fun styleControl(e: Button2) {
        val scale = scale

        e.setPaddingBottom(4 * scale)
        e.setPaddingStart(4 * scale)
        e.setPaddingLeft(8 * scale)
        e.setPaddingRight(8 * scale)


        e.setGap(6 * scale)
        e.setMinWidth(42 * scale)
        e.setMinHeight(42 * scale)
        e.fontStyle = smallFontStyle

        e.setAlphaStyle("alpha")
        e.setColorStyle("color")
    }

    private fun getIconSize(): Int {
        val t = AppSettings
        return when {
            t.isTablet() || AppSettings.DeviceType.isPhone() -> (21 * scale).roundToInt()
            else -> (18 * scale).roundToInt()
        }
    }

    private fun getPaddingSize(): Int {
        return when {
            AppSettings.isSmall -> (15 * scale).roundToInt()
            else -> (17 * scale).roundToInt()
        }
    }



    private inner class ControlInitializer : UiStyleRegistry.Initializer() {
        override fun initialize(control: UiControl) {
            val e = control as Button2
            // styleControl runs next and assigns smallFontStyle, so that is the font the button
            // keeps.
            e.fontStyle = mediumFontStyle
            styleControl(e)

            // Each button gets its own NineSlice and highlight, while all of them share the one
            // backgroundSkin texture.
            val slice = NineSlice(backgroundSkin)
            val highlight = PressableHighlight(slice)
            highlight.name = "skin"
            highlight.setColorOverride(0x4876A5)
            highlight.setAlphaOverride(0.8f)
            highlight.setNormalAlpha(0.4f)
            e.defaultSkin = highlight
        }
    }




}
