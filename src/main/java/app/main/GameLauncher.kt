package app.main

import app.core.Logger
import app.core.TimeUtils
import app.debugpanel.AppGlView
import app.startup.AppWindow
import app.startup.WindowController
import md.RunnableDisplay

class GameLauncher(win: AppWindow) : WindowController(win) {
    private val startListener = StartListener(win, this)
    /**
     * Removes the game from the HUD and disposes it.
     */
    internal val disposeAction = {
        (win.glView as AppGlView).getHud().removeGame()
        checkNotNull(currentGame).dispose()
        currentGame = null
    }

    fun launchGame(game: RunnableDisplay) {
        window.glThreadController.checkThread()
        // Rejects a second launch while a game is still held or a previous start is still marked
        // busy.
        if (currentGame != null || busy) {
            Logger.severe("Game is not null")
            return
        }
        currentGame = game
        val hud = (window.glView as AppGlView).getHud()
        // HUD input stays off until StartListener gets the game's event and turns it back on.
        hud.hud.setEnabled(false)
        hud.eventBox.setEnabled(false)
        hud.addGame(game)
        game.getEventDispatcher().add(startListener)
        game.start()

        // busy is set later, on the background thread, so currentGame is what blocks an immediate
        // second launch.
        TimeUtils.getBackgroundThread().post {
            busy = true
            onChanged.dispatch(null)
        }
    }
}
