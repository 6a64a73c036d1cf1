package yo.lib.mp.gl.landscape.core

/**
 * Lets touches reach the landscape's parts while the host is on stage.
 */
class TouchController(private val host: LandscapeHost) {
    fun start() {
        host.isInteractive = true
    }

    fun stop() {
        host.isInteractive = false
    }
}
