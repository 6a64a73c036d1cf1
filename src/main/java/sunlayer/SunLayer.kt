package sunlayer

import rs.lib.mp.pixi.TextureAtlas
import sky2.SkyComponent
import sky2.SkyDisplayBase

/**
 * The sky layer where a character shows beside the sun; activeComponent is the one shown now.
 */
class SunLayer(sky: SkyDisplayBase, val atlas: TextureAtlas) : SkyComponent(sky) {
    var activeComponent: SkyComponent? = null
}
