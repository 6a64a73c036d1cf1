package winter

import yo.lib.mp.gl.landscape.parts.ImagePart

/**
 * The windmill's picture at its distance (its sails' art is missing: the picture stands still).
 */
class WindMillPart(path: String?, distance: Float) : ImagePart(path, distance)
