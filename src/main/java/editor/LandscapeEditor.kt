package editor

import app.organizer.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Saves what the landscape card changed on its landscape: the landscape collection hands the
 * changes gathered since its last apply to its listeners.
 */
object LandscapeEditor {
    fun save(item: LandscapeViewItem) {
        LandscapeInfoCollection.apply()
    }
}
