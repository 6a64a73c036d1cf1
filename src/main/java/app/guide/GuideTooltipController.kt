/*
 * Shows a tooltip next to the landscape button of a host LandscapeButton and tears it down again.
 * show() takes the host's guide slot, dismissing any earlier controller first. It then swaps the
 * button's action for hideAction, pins the button's highlight, and registers layout, resize and
 * stage-interaction listeners. hideTooltipWith() undoes all of this in one place and then
 * dispatches a GuideEvent on onAction. A tap on the button runs the caller's action or the default
 * one and ends with ACTION_CLOSETIP, while a touch elsewhere hides the tooltip or dismisses,
 * depending on actionType. setLabelText() must be called before show(), which reads the label.
 */
package app.guide

import settings.AppSettings.DeviceType
import app.debug2.Localizer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.Tooltip

class GuideTooltipController(
    private val host: LandscapeButton,
    private val onHide: (() -> Unit)?
) {
    /**
     * Carries the controller and which ending ran: ACTION_HIDE from dismiss(), ACTION_CLOSETIP
     * from the button tap.
     */
    class GuideEvent(val controller: GuideTooltipController, val actionType: Int) : Event2("buttonGuide")

    /**
     * Chooses what a touch outside the button does; any value other than the two constants makes
     * interactionListener throw.
     */
    @JvmField
    var actionType: Int = ACTION_HIDE

    @JvmField
    var onAction = Signal<GuideEvent>()

    private lateinit var tooltip: Tooltip

    private lateinit var labelText: String

    /**
     * True while interactionListener is registered, so that whichever of interactionListener or
     * hideTooltipWith() runs first removes it, and only once.
     */
    private var tooltipShown = false

    /**
     * Reused scratch point for computeTooltipRect, so each layout pass allocates no new point.
     */
    private val position = rs.lib.mp.pixi.Point2()

    private val tooltipListener = EventListener<Any> {
        // Registered once per show(); only a close reason of 2 leads to a full dismiss.
        if (tooltip.closeReason == 2) dismiss()
    }

    private val interactionListener: EventListener<rs.lib.mp.event.Event2> = EventListener { event ->
        val iE = event as RsMotionEvent
        // Touches on the button itself are left to hideAction, which the button runs as its
        // action.
        if (iE.currentTarget == host.getButton()) return@EventListener
        val stage = host.getScreen().requireStage()
        // The first outside touch unregisters this listener, so later touches are not seen.
        if (tooltipShown) {
            stage.interactionManager.eventBus.removeListener(this@GuideTooltipController.interactionListener)
            tooltipShown = false
        }
        when (actionType) {
            ACTION_CLOSETIP -> tooltip.setVisible(false)
            ACTION_HIDE -> dismiss()
            else -> throw RuntimeException("Unexpected action")
        }
    }

    private val resizeListener = EventListener<Any?> {
        // Uses the same test as show(): the tooltip stays hidden in landscape orientation on small
        // screens.
        val visible = tooltip.requireStage().isPortraitOrientation || !DeviceType.isSmallScreen()
        tooltip.setVisible(visible)
        if (visible) tooltip.placeNear(computeTooltipRect())
    }

    private val layoutListener = EventListener<Event2?> {
        tooltip.placeNear(computeTooltipRect())
    }

    /**
     * Converts the button's top-left corner, (0, 0) in its own space, to global coordinates and
     * sizes the rectangle to the button; placeNear positions the tooltip against it.
     */
    private fun computeTooltipRect(): rs.lib.mp.pixi.Rectangle {
        val button = host.getButton()
        position.x = 0f
        position.y = 0f
        button.localToGlobal(position, position)
        val rectangle = rs.lib.mp.pixi.Rectangle(position.x, position.y, button.width, button.height)
        if (rectangle.getX() + rectangle.getWidth() < 0) {
            rectangle.setX(0 - rectangle.getWidth())
        }
        if (rectangle.getY() < rectangle.getHeight()) {
            rectangle.setY(0 - rectangle.getHeight())
        }
        return rectangle
    }

    // Runs the caller's action, or the button's own one, then closes the tooltip
    private val hideAction: () -> Unit = {
        onHide?.invoke() ?: host.defaultAction.invoke()
        hideTooltipWith(ACTION_CLOSETIP)
    }

    private fun hideTooltipWith(actionType: Int) {
        // Restores the default action and unpins the highlight first, so a tap on the button no
        // longer routes to this controller.
        host.action = host.defaultAction
        host.deactivate()
        val screen = host.getScreen()
        tooltip.dispose()
        if (tooltipShown) {
            screen.requireStage().interactionManager.eventBus.removeListener(interactionListener)
            tooltipShown = false
        }
        screen.onAfterLayout.removeListener(layoutListener)
        screen.requireStage().onResize.removeListener(resizeListener)
        // Frees the host's slot, because setGuideController rejects a new controller while another
        // is still set.
        host.setGuideController(null)
        // Listeners are told last, after all teardown is done.
        onAction.dispatch(GuideEvent(this, actionType))
    }

    fun dismiss() {
        hideTooltipWith(ACTION_HIDE)
    }

    fun setLabelText(text: String) {
        labelText = text
    }

    fun show() {
        val host = host
        // An earlier controller on the same host is dismissed first; without this,
        // setGuideController(this) would throw.
        host.getGuideController()?.dismiss()
        host.setGuideController(this)
        host.action = hideAction
        host.activate()
        val screen = host.getScreen()
        screen.onAfterLayout.addListener(layoutListener)
        val s = screen.requireStage()
        val uiManager = s.uiManager
        val scale = uiManager.getScale()
        // A new Tooltip is created on each show() and disposed by hideTooltipWith(); calling
        // dismiss() before any show() would hit the uninitialised lateinit field.
        tooltip = Tooltip()
        tooltip.onStateChange.addOnceListener(tooltipListener)
        // Maximum width scales with the UI, e.g. 600 at scale 2.
        tooltip.setMaxWidth(300f * scale)
        tooltip.text = Localizer.translate(labelText)
        screen.addChild(tooltip)
        tooltip.placeNear(computeTooltipRect())
        if (s.isPortraitOrientation || !DeviceType.isSmallScreen()) {
            tooltip.show()
        } else {
            tooltip.refreshVisibility()
        }
        tooltipShown = true
        s.interactionManager.eventBus.addListener(interactionListener)
        s.onResize.addListener(resizeListener)
    }

    companion object {
        const val ACTION_HIDE = 1
        const val ACTION_CLOSETIP = 2
    }
}
