package yo.lib.gl.town.waitarea

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript

/**
 * The man stands and waits: the script finishes once timeoutMs of play time have passed.
 */
class ManWaitScript(man: Man) : ManScript(man) {
    @JvmField
    var timeoutMs = 0L
    private var elapsedMs = 0L

    override fun doStart() {
        elapsedMs = 0
    }

    override fun doTick(elapsedMs: Long) {
        this.elapsedMs += elapsedMs
        if (this.elapsedMs >= timeoutMs) finish()
    }
}
