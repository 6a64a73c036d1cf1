package town.area

import yo.lib.mp.gl.landscape.parts.StaticPart

/**
 * The lounge's postbox: a still picture of the landscape's art at a distance.
 */
typealias Postbox = StaticPart
