package app.debugpanel

import app.debug.AppSurfaceView
import app.format.LandscapeContentFragment
import app.hud.BaseHudView
import app.startup.StartupController
import app.tv.screen.TvScreenController
import rs.lib.mp.event.EventListener
import screen.phone.AppPhoneScreen
import settings.AppSettings.DeviceType
import tablet.TabletScreen
import view.GlView

/**
 * The main window's GL view with its HUD screen on the stage (the TV's, the phone's or the tablet's): the
 * preload attaches the preloaded landscape through the screen, which hosts it.
 */
class AppGlView(window: LandscapeContentFragment, val surfaceView: AppSurfaceView) : GlView(surfaceView.renderer) {
    val screen: BaseHudView = when {
        // the TV screen (TvFragment's window)
        window.role == 3 -> TvScreenController(window)
        DeviceType.isPhone() -> AppPhoneScreen(window)
        else -> TabletScreen(window)
    }

    /** The screen fills the stage: without a size its layout (the HUD's panels) never runs. */
    private val resizeListener = EventListener<Any?> {
        screen.setSize(stage.width.toFloat(), stage.height.toFloat())
    }

    override fun attachPreload(task: StartupController) {
        // The screen goes on the stage first: its initialize reads the stage's ui manager.
        stage.addChildAt(screen, 0)
        screen.initialize(task)
        landscapeHost = screen.landscapeHost
        stage.onResize.addListener(resizeListener)
        resizeListener.onEvent(null)
    }

    fun getHud(): BaseHudView = screen

    fun dispose() {
        stage.onResize.removeListener(resizeListener)
        screen.dispose()
    }
}
