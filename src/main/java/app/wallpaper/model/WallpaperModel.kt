package app.wallpaper.model

import app.startup.LocationModel
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The wallpaper's location and moment; the inspector shows the same moment as the landscape.
 */
class WallpaperModel(clientItem: String) : LocationModel(clientItem) {
    val inspectorModel: MomentModel
        get() = momentModel
}
