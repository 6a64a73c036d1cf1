package actions

import app.organizer.LandscapeViewItem
import app.util.Bundle2
import common.IntentData
import eraser.LandscapeResult
import rs.lib.mp.event.Signal

/**
 * The card's actions on an author landscape. Each asks for the landscape editor through
 * intentSignal: request code 4, the landscape's id as the uri (a landscape's id is its uri), the
 * landscape id and the action id in the extras. The editor's answer comes back through
 * applyValdeRo; a landscape it updated is announced on landscapeIdSignal.
 */
class LandscapeActions {
    val intentSignal = Signal<IntentData>()
    val landscapeIdSignal = Signal<String>()

    fun showInfo(item: LandscapeViewItem) = openEditor(item, 1)

    fun edit(item: LandscapeViewItem) = openEditor(item, 65536)

    fun toggleWantSky(item: LandscapeViewItem) = openEditor(item, 1048576)

    fun removeObroRio(item: LandscapeViewItem) = openEditor(item, 16777216)

    fun cutSky(item: LandscapeViewItem) = openEditor(item, 268435456)

    fun applyValdeRo(result: LandscapeResult) {
        if (!result.success) return
        landscapeIdSignal.dispatch(checkNotNull(result.landscapeId))
    }

    fun dispose() {
        intentSignal.removeAll()
        landscapeIdSignal.removeAll()
    }

    private fun openEditor(item: LandscapeViewItem, action: Int) {
        val bundle = Bundle2()
        bundle.putString("landscapeId", item.landscapeId)
        bundle.putInt("action", action)
        val intent = IntentData(4, bundle)
        intent.uri = item.landscapeId
        intentSignal.dispatch(intent)
    }
}
