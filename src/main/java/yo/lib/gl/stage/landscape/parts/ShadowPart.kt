package yo.lib.gl.stage.landscape.parts

import yo.lib.mp.gl.landscape.parts.ImagePart

/**
 * A shadow on the ground of the landscape's art, at a distance: a still picture lit as the ground.
 */
typealias ShadowPart = ImagePart
