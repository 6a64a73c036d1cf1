package app.hud

import app.debug2.Localizer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.ui.LayoutContainer
import app.layout2.RowLayout

/**
 * The ringing alarm's prompt in the HUD: a Snooze and a Dismiss button. [start] shows it, a tap
 * ends it with [result] 1 (snooze) or 2 (dismiss), [cancel] ends it with 0; [onFinish] follows.
 */
class AlarmPromptController(private val hud: ValidatedBox) {
    @JvmField
    val onFinish = Signal<Event2>()

    /**
     * 1 snooze, 2 dismiss, 0 cancelled.
     */
    @JvmField
    var result = 0

    private var running = false

    /**
     * The buttons' row while the prompt shows; the HUD places it.
     */
    var view: LayoutContainer? = null
        private set

    private fun createButton(text: String, buttonResult: Int): Button2 {
        val button = Button2()
        button.name = "alarm-prompt-button"
        button.init()
        button.setText(Localizer.translate(text))
        button.onAction.add(EventListener<Event2?> { finish(buttonResult) })
        return button
    }

    fun isRunning(): Boolean = running

    fun start() {
        if (running) return
        running = true
        result = 0
        val layout = RowLayout()
        layout.setSpacing(8 * hud.requireStage().uiManager.scale)
        val view = LayoutContainer(layout)
        view.addChild(createButton("Snooze", 1))
        view.addChild(createButton("Dismiss", 2))
        this.view = view
        hud.invalidate()
    }

    fun cancel() {
        finish(0)
    }

    private fun finish(value: Int) {
        if (!running) return
        running = false
        result = value
        val view = view
        this.view = null
        if (view != null) {
            view.parent?.removeChild(view)
            // Disposed after the tap's dispatch has returned.
            hud.threadController.post { view.dispose() }
        }
        hud.invalidate()
        onFinish.dispatch(null)
    }
}
