package glow

import sky2.SkyComponent
import sky2.SkyDisplayBase

/**
 * The top layer of the classic sky, over the lightning; a landscape's sun glow is its GlowPart.
 */
class GlowLayer(sky: SkyDisplayBase) : SkyComponent(sky)
