package app.sidemenu

import app.startup.StartupBase

/**
 * The landscape window's side menu; the window creates it on first request
 * (LandscapeContentFragment.getSideMenu()). Nothing opens it yet.
 */
class SideMenu(private val window: StartupBase)
