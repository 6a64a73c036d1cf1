package seaside

import yo.lib.mp.gl.landscape.parts.DistancePart

/**
 * The sky of the seaside's art over the sea, tinted as the farthest air.
 */
class SkyPart : DistancePart("sky_mc", 20000f)
