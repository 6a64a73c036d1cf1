package view

import app.startup.StartupController
import rs.lib.mp.pixi.RenderStage
import waitscreen.WaitScreenController
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * The window's GL view: the stage its surface renders ([renderStage], [stage]), the wait screen
 * controller over it ([screenController]) and, once the preload is attached, the landscape host
 * that shows the preloaded landscape ([landscapeHost]).
 */
open class GlView(val renderStage: RenderStage) {
    val stage: CoreStage
        get() = renderStage.stage as CoreStage

    lateinit var screenController: WaitScreenController
        private set

    lateinit var landscapeHost: LandscapeHost
        protected set

    fun addScreenController(controller: WaitScreenController) {
        screenController = controller
    }

    /**
     * Puts the preloaded landscape on the stage, under the wait screen.
     */
    open fun attachPreload(task: StartupController) {
        val host = LandscapeHost(task.landscapeContext)
        host.landscape = task.landscape
        stage.addChildAt(host, 0)
        landscapeHost = host
    }
}
