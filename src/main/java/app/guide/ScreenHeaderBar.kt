/*
 * Lays out a screen's header bar, with a title control stretched between an optional start-side
 * button and a row of buttons at the far edge, mirrored for right-to-left locales. The init block
 * sizes the buttons from the UI scale and device type and decides where the primary button goes:
 * on phones it is the start-side button, otherwise it sits at the far edge next to the secondary
 * one. It then attaches the title and installs the icon and more-menu helpers, each given this
 * bar. setSkin and setTitle invalidate the bar so that doLayout runs again, and doDispose disposes
 * the helpers before the bar itself.
 */
package app.guide

import app.debug2.Localizer
import app.hud2.LandscapeScreen
import app.landscape.core.FontStyle
import settings.AppSettings
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import app.core.Logger
import kotlin.math.abs
import kotlin.math.floor

class ScreenHeaderBar(private val screen: LandscapeScreen) : UiControl() {

    var gap = 14;
    /**
     * Base of 48 units, or 70 on large screens, times the UI scale; at scale 1.5 that gives 72 or
     * 105.
     */
    var buttonSize: Int
    val primaryButton: Button2
    val secondaryButton: Button2
    /**
     * Set only on phones, where it refers to primaryButton.
     */
    private var sideButton: Button2?

    private val buttons: Array<Button2>
    private val titleController: HeaderLocationButton
    private val iconController: LandscapeButton
    private val moreMenuButton: MoreMenuButton

    private var title: UiControl? = null
    private var offset: Float = 0f
    private var fontStyle: FontStyle? = null

    private var skin: DisplayObject? = null

    init {
        val scale = this.screen.requireStage().uiManager.scale
        buttonSize = (48 * scale).toInt()
        val deviceType = AppSettings.DeviceType
        if (deviceType.isLargeScreen()) {
            buttonSize = (70 * scale).toInt()
        }

        primaryButton = Button2()
        primaryButton.name = "yo-transparent-button"
        addChild(primaryButton)

        secondaryButton = Button2()
        secondaryButton.name = "yo-transparent-button"
        addChild(secondaryButton)

        sideButton = null
        if (deviceType.isPhone()) {
            sideButton = primaryButton
        }
        val list = mutableListOf<Button2>()
        list.add(secondaryButton)
        if (!deviceType.isPhone()) {
            list.add(primaryButton)
        }
        buttons = list.toTypedArray()

        titleController = HeaderLocationButton(this)
        // The first setTitle call attaches the location button; any later call is refused.
        setTitle(titleController)

        iconController = LandscapeButton(this)
        iconController.install()

        moreMenuButton = MoreMenuButton(this)
        moreMenuButton.install()
    }

    fun getIconController() = this.iconController

    fun getTitleController() = this.titleController

    fun getScreen() = this.screen

    fun getWindow() = this.screen.window

    override fun doDispose() {
        titleController.dispose()
        iconController.dispose()
        moreMenuButton.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        val stage = stage
        if (stage == null) return
        // Layout waits until the bar has a stage and a non-zero width.
        if (width == 0f) return
        val rightToLeft = Localizer.rightToLeft
        val uiScale = stage.uiManager.scale
        val skin = this.skin
        if (skin != null) {
            skin.x = 0f
            skin.y = 0f
            DisplayUtil.setSizeOf(skin, width, height)
        }
        val direction: Float = if (rightToLeft) -1f else 1f

        // The start edge sits at the offset, measured from the right side in right-to-left
        // layouts.
        val minX = if (rightToLeft) width - offset else floor(offset)
        var titleStart = minX.toInt()

        val sideButton = this.sideButton
        if (sideButton != null && sideButton.isVisible) {
            sideButton.validate()
            sideButton.height = height
            // Example: left-to-right, offset 10, button width 48 puts the button at 10 and moves
            // titleStart to 58.
            sideButton.x = if (rightToLeft) titleStart - sideButton.width else titleStart.toFloat()
            sideButton.y = floor(height / 2f - sideButton.height / 2)
            titleStart += (sideButton.width * direction).toInt()
        }

        // Buttons are placed from the far edge inwards; the title fills the space left between
        var x = (if (rightToLeft) 0f else width).toInt()

        val gap = (0f * uiScale).toInt()
        for (i in 0 until buttons.size) {
            // Iterates the array in reverse, so the last entry takes the outermost slot. With
            // width 400 and 48-wide buttons, the primary lands at 352, the secondary at 304, and x
            // ends at 304.
            val button = buttons[buttons.size - 1 - i]
            if (!button.isVisible) continue
            button.height = height
            button.validate()
            if (!rightToLeft) {
                x -= button.width.toInt()
            }
            button.x = x.toFloat()
            if (rightToLeft) {
                x += button.width.toInt()
            }
            x -= (gap * direction).toInt()
            button.y = 0f
        }
        if (title != null) {
            val title = this.title!!
            // The title is validated again after resizing so that it lays out at its new width.
            title.validate()
            // With x at 304 and titleStart at 10, the title is 294 wide.
            title.width = abs(x - titleStart).toFloat()
            title.height = height
            title.validate()
            title.x = (if (rightToLeft) x else titleStart).toFloat()
            title.y = floor(height / 2f - title.height / 2)
        }
    }

    override fun doSetInteractive(v: Boolean) {
        super.setInteractive(v)
        val sideButton = this.sideButton
        sideButton?.setInteractive(v)

        for (i in 0 until buttons.size) {
            buttons[i].setInteractive(v)
        }
    }

    fun setFontStyle(fontStyle: FontStyle?) {
        this.fontStyle = fontStyle
    }


    fun setSkin(skin: DisplayObject) {
        if (this.skin != null) {
            removeChild(this.skin!!)
        }
        this.skin = skin
        // Index 0 keeps the skin behind the buttons and the title.
        addChildAt(skin, 0)
        invalidate()
    }

    fun setOffset(f: Float) {
        offset = f
    }

    fun setTitle(title: UiControl?) {
        if (this.title != null) {
            Logger.severe("title is already added")
            return
        }
        // A null title throws IllegalStateException from checkNotNull.
        checkNotNull(title)
        this.title = title
        addChild(title)
        invalidate()
    }
}
