package app.hud

import app.debug2.Localizer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.Bitmap2
import yo.lib.mp.gl.core.CoreStage

/**
 * The phone screen's "Restore view" button for the window's landscape mode 2 (the screen saver),
 * where the HUD's sliding restore-view button is not laid out: a tap takes the landscape back to
 * its initial view, through the HUD's restore-view controller.
 */
class RestoreViewButton(private val host: BaseHudView) : Button2() {
    init {
        init()
        // the label's font, as the HUD's own restore-view button has it
        fontStyle = checkNotNull(host.requireStage().uiManager.styleRegistry).smallFontStyle
        setIcon(Bitmap2(CoreStage.instance.uiAtlas.findRegion("undo")))
        ensureLabel().text = Localizer.translate("Restore view")
        onAction.add(EventListener<Event2?> {
            host.restoreLandscapeViewButtonController.view.onAction.dispatch(null)
        })
    }
}
