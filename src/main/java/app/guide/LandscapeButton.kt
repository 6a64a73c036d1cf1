/*
 * Sets up the header's secondary button as the landscape button and decides whether its icon is
 * drawn highlighted in black. Each tap runs whatever the mutable action holds, which
 * GuideTooltipController.show() swaps for its own and later resets to defaultAction. The highlight
 * is recomputed on every options change, posted to the header's thread and skipped after
 * dispose(). It is also recomputed whenever activate() or deactivate() changes the pinned flag.
 * install() must run before any tint change, because the tint needs the icon that install() sets.
 */
package app.guide

import app.core.BuildConfig
import app.core.TimeUtils
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.Bitmap2
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class LandscapeButton(
    private val header: ScreenHeaderBar,
) {
    private var highlighted = false
    private var pinned = false
    /**
     * Holds at most one controller at a time; see setGuideController.
     */
    private var guideController: GuideTooltipController? = null
    private var disposed = false

    private val optionsListener = EventListener<Event2> {
        // Runs recheckVisibility on the header's thread; the disposed check drops posts that land
        // after dispose().
        header.threadController.post { if (!disposed) recheckVisibility() }
    }

    private val actionListener = EventListener<Event2?> {
        // Reads action at tap time, so reassigning it takes effect without re-registering.
        action()
    }

    private fun recheckVisibility() {
        val options = GeneralOptions
        // 30 days in milliseconds, 2,592,000,000; the 30L keeps the product in Long, since it
        // would overflow Int.
        val tapGuideMs = 30L * 24 * 60 * 60 * 1000
        val now = TimeUtils.currentTimeMillis()
        val last = options.landscapeButtonTapTimestamp
        // Example: a last tap 31 days ago gives now > last + tapGuideMs, so expired is true.
        val expired = TimeUtils.isUnset(last) || now > last + tapGuideMs
        // Dark icon while pinned, after 30 days without a tap, or before any landscape was chosen
        val show = !BuildConfig.isGuideSuppressed && !BuildConfig.isHighlightSuppressed &&
            (pinned || expired || !options.wasAnyLandscapeSelected)
        setHighlighted(show)
    }

    private fun setHighlighted(visible: Boolean) {
        // Skips unchanged states, so the icon is retinted only on a transition.
        if (highlighted == visible) return
        highlighted = visible
        applyTint()
    }

    private fun applyTint() {
        // Throws IllegalStateException if install() has not set an icon yet.
        val icon = checkNotNull(getButton().getIcon())
        if (highlighted) {
            icon.setColor(0x000000)
            // Only the highlighted branch clears the colour transform; the white branch leaves it
            // untouched.
            icon.setColorTransform(null)
        } else {
            icon.setColor(0xFFFFFF)
        }
    }

    fun getButton() = header.secondaryButton

    fun getGuideController() = guideController

    fun getScreen() = header.getScreen()

    fun setGuideController(guideController: GuideTooltipController?) {
        // Null may always be stored, but a new controller cannot replace one that has not been
        // cleared first.
        if (guideController != null && this.guideController != null) error("guideController is already set")
        this.guideController = guideController
    }

    @JvmField
    var defaultAction: () -> Unit = {
        TimeUtils.getBackgroundThread().post { header.getWindow().actionHandlers.landscapeAction() }
    }

    /**
     * Declared after defaultAction because Kotlin runs property initialisers in order; an earlier
     * declaration would read it uninitialised.
     */
    @JvmField
    var action: () -> Unit = defaultAction

    fun dispose() {
        disposed = true
        // dismiss() already clears the slot through hideTooltipWith(), so the next line is a no-op
        // in that case.
        guideController?.dismiss()
        setGuideController(null)
        val signal = YoModel.options.onChange
        // Removed only when present, so dispose() does not depend on install() having run.
        if (signal.hasListener(optionsListener)) signal.removeListener(optionsListener)
    }

    fun install() {
        val screen = getScreen()
        val uiManager = screen.requireStage().uiManager
        val controller = header.getWindow()
        // Padding is the UI scale times the header gap, e.g. 2 × 8 = 16 on each side.
        val gap = uiManager.getScale() * header.gap
        val uiAtlas = CoreStage.getInstance().uiAtlas
        // A landscapeMode of 2 hides the button, but the rest of the setup still runs.
        if (controller.landscapeMode == 2) getButton().setVisible(false)
        getButton().setPaddingLeft(gap)
        getButton().setPaddingRight(gap)
        getButton().width = header.buttonSize.toFloat()
        val icon = Bitmap2(uiAtlas.findRegion("landscape"))
        // Starts white, matching highlighted = false, so the first recheck retints only if it
        // turns true.
        icon.setColor(0xFFFFFF)
        getButton().setIcon(icon)
        getButton().setAlphaStyle("alpha")
        getButton().onAction.addListener(actionListener)
        // Sets the initial tint before listening for option changes.
        recheckVisibility()
        YoModel.options.onChange.addListener(optionsListener)
    }

    fun activate() {
        val skin = getButton().defaultSkin as AlphaSkin
        skin.startHighlight()
        // Pinning forces the highlight on, regardless of the 30-day rule, until deactivate(),
        // unless the build suppresses it.
        pinned = true
        recheckVisibility()
    }

    fun deactivate() {
        val skin = getButton().defaultSkin as AlphaSkin
        skin.stopHighlight()
        pinned = false
        recheckVisibility()
    }
}
