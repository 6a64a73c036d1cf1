package app.main

import app.core.TimeUtils
import app.debugpanel.AppGlView
import app.startup.AppWindow
import rs.lib.mp.event.EventListener

class StartListener(private val win: AppWindow, private val launcher: GameLauncher) : EventListener<Any?> {
    override fun onEvent(event: Any?) {
        val hud = (win.glView as AppGlView).getHud()
        hud.hud.setEnabled(true)
        hud.eventBox.setEnabled(true)
        // Relies on launchGame having set currentGame before the game could send this event.
        val game = checkNotNull(launcher.currentGame)
        // The dispose action clears currentGame, so it is attached only once the game has started.
        game.setOnFinish(launcher.disposeAction)
        // busy is cleared on the same background thread that set it.
        TimeUtils.getBackgroundThread().post {
            launcher.busy = false
            launcher.onChanged.dispatch(null)
        }
    }
}
