package balloon

import app.observable.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Gives each new balloon of a landscape its look: an envelope in one of the balloon colours.
 */
class BalloonFactory(context: LandscapeContext) {
    fun configure(container: DisplayObjectContainer) {
        container.getChildByNameOrNull("envelope")?.setColor(COLORS.random())
    }

    companion object {
        private val COLORS = intArrayOf(0xd83a2e, 0xf2b134, 0x2e7dd8, 0x3aa655, 0x9b4fc2)
    }
}
