package actions

import app.organizer.LandscapeViewItem
import app.util.Bundle2
import common.IntentData
import eraser.EraserScreen
import eraser.LandscapeResult
import rs.lib.mp.event.Signal

/**
 * The card's actions on an author landscape. Each asks for the landscape editor through
 * intentSignal: request code 4, the landscape's id as the uri (a landscape's id is its uri), the
 * landscape id and the editor's screen for the action ("EXTRA_SCREEN") in the extras. The editor's
 * answer comes back through applyValdeRo; a landscape it updated is announced on landscapeIdSignal.
 */
class LandscapeActions {
    val intentSignal = Signal<IntentData>()
    val landscapeIdSignal = Signal<String>()

    fun showInfo(item: LandscapeViewItem) = openEditor(item, EraserScreen.PROPERTIES)

    fun edit(item: LandscapeViewItem) = openEditor(item, EraserScreen.CROP)

    fun toggleWantSky(item: LandscapeViewItem) = openEditor(item, EraserScreen.HORIZON_LEVEL)

    fun removeObroRio(item: LandscapeViewItem) = openEditor(item, EraserScreen.OUTLINE)

    fun cutSky(item: LandscapeViewItem) = openEditor(item, EraserScreen.SKY_EDITOR)

    fun applyValdeRo(result: LandscapeResult) {
        if (!result.success) return
        landscapeIdSignal.dispatch(checkNotNull(result.landscapeId))
    }

    fun dispose() {
        intentSignal.removeAll()
        landscapeIdSignal.removeAll()
    }

    private fun openEditor(item: LandscapeViewItem, screen: EraserScreen) {
        val bundle = Bundle2()
        bundle.putString("landscapeId", item.landscapeId)
        bundle.putString("EXTRA_SCREEN", screen.id)
        val intent = IntentData(4, bundle)
        intent.uri = item.landscapeId
        intentSignal.dispatch(intent)
    }
}
