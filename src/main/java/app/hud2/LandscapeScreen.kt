/*
 * Base for screens that show a landscape with a swipeable HUD over it. initialize must run once
 * the box is on a stage. It builds the HUD control, the landscape host and its loader, the UI
 * scheme controller and the pull-to-refresh controller, and adds only the landscape host as a
 * child. Subclasses place the HUD and implement the three abstract callbacks, which
 * HudSwipeControl calls during swipes and after its animations. The loader and refresh controller
 * are disposed only if initialize ran.
 */
package app.hud2

import app.guide.ScreenHeaderBar
import app.observable.LandscapeContext
import app.startup.AppWindow
import app.startup.StartupController
import app.startup.WindowLandscape
import app.ui.scheme.UiSchemeController
import app.ui.skins.PullRefreshController
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.pixi.Point2
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost

abstract class LandscapeScreen(win: AppWindow): ValidatedBox() {
    open val window: AppWindow = win

    @JvmField
    var screenWidth = 0f
    @JvmField
    var screenHeight = 0f

    lateinit var hud: HudSwipeControl
        protected set
    lateinit var header: ScreenHeaderBar
        protected set
    lateinit var refreshSwitchController: PullRefreshController
        protected set

    lateinit var landscapeController: WindowLandscape
    lateinit var landscapeHost: LandscapeHost
    val landscape: Landscape
        get() = landscapeHost.landscape
    val landscapeModel: LandscapeContext
        get() = landscapeController.context

    /**
     * Set at the very start of initialize; tells disposal that the lateinit members were meant to
     * be assigned.
     */
    private var preloaded = false
    protected val isPreloaded
        get() = preloaded

    open var layoutMode: Int = 0
        set(value) {
            // Marks the box invalid only on a real change, so assigning the same mode again does
            // nothing.
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    protected lateinit var uiSchemeController: UiSchemeController
    protected val tempPoint = Point2()

    open fun initialize(preloadTask: StartupController) {
        preloaded = true
        val uiManager = requireStage().uiManager
        hud = HudSwipeControl(this)
        hud.name = "hud"
        landscapeHost = LandscapeHost(preloadTask.landscapeContext)
        // The scheme controller starts at once, before the landscape loads.
        uiSchemeController = UiSchemeController(uiManager, landscapeHost).apply { start() }
        landscapeController = WindowLandscape(window, landscapeHost, preloadTask.landscapeContext)
        landscapeController.load(preloadTask.landscape)
        addChild(landscapeHost)
        refreshSwitchController = PullRefreshController(this)
    }

    override fun doBeforeChildrenDispose() {
        if (preloaded) {
            // The refresh controller is created last in initialize, so it is checked before it is
            // detached.
            if (::refreshSwitchController.isInitialized) {
                refreshSwitchController.detach()
            }
            landscapeController.dispose()
        }
    }

    /**
     * Called by HudSwipeControl each time its open or close animation finishes.
     */
    abstract fun updateLayout()

    /**
     * Receives progress from HudSwipeControl as the swipe moves: 1 at the rest position down to 0
     * at the full swipe distance.
     */
    abstract fun setHudProgress(progress: Float)

    /**
     * Called once per finished swipe gesture, before HudSwipeControl dispatches swipeEnded.
     */
    abstract fun onHudSwipe(progress: Float, isSwipeAtTop: Boolean)

    companion object

}
