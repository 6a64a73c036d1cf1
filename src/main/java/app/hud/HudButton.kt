package app.hud

import rs.lib.mp.gl.ui.Button2

/**
 * A button of the HUD over the landscape; the theme gives it the panel background and the focus
 * highlight.
 */
open class HudButton : Button2()
