package app.main

import app.format.LandscapeContentFragment
import rs.lib.mp.task.Task2

/**
 * The window's start task, run once the wait screen is over and the window has started: it starts
 * the first of the startup guides (the main screen's [FragmentHostController] holds them), and is
 * done. A window without the startup guides has nothing to start.
 */
class SplashHandlerTask(private val window: LandscapeContentFragment) : Task2() {
    override fun doNeed(): Boolean = window is FragmentHostController

    override fun doStart() {
        window.startupTutorials.startFirstGuide()
        done()
    }
}
