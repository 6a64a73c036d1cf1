package app.debug

import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.time.IdleTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.RenderStage

/**
 * The debug line over the stage: the renderer's frames per second, its texture memory and the
 * objects drawn in the last frame, read once a second while it is on stage.
 */
class NanoMonitor(private val renderer: RenderStage) : UiControl() {
    private var txt: TextField? = null
    private val timer = IdleTimer(1000L)

    private val onTick = EventListener<Event> { update() }

    init {
        name = "nanoMonitor"
    }

    private fun update() {
        val txt = txt ?: return
        txt.setText("fps=${renderer.fps}, mem=${"%.1f".format(renderer.memoryMb)}MB, dob=${renderer.objectCount}")
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (txt == null) {
            val field = TextFieldFactory.createDefault(requireStage().uiManager.fontStyles.smallStyle)
            addChild(field)
            txt = field
        }
        update()
        timer.onTick.addListener(onTick)
        timer.start()
    }

    override fun doStageRemoved() {
        timer.stop()
        timer.onTick.removeListener(onTick)
        super.doStageRemoved()
    }

    override fun doLayout() {
        val txt = txt ?: return
        setSizeInternal(txt.width, txt.height, false)
    }
}
