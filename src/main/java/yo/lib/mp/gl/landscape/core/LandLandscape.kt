package yo.lib.mp.gl.landscape.core

/**
 * The land of a landscape view: the part that holds the view's ground parts, above its sky.
 */
class LandLandscape : LandscapePart()
