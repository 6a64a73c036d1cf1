package yo.lib.gl.effects.flag

import app.animation.ObjectProperties

/**
 * Raises the part's flag up its stock: the flag starts at the stock's foot and rises to the place
 * addFlag gave it at the top.
 */
class FlagRiseController(part: FlagPart) {
    private val flag = checkNotNull(part.flag)
    private val tween = ObjectProperties.yProperty(flag)

    fun start() {
        tween.setDuration(RISE_DURATION_MS)
        tween.setFloatValues(-flag.height, flag.y)
        tween.start()
    }

    fun dispose() {
        if (tween.isRunning()) tween.cancel()
    }

    companion object {
        private const val RISE_DURATION_MS = 10000L
    }
}
