package yo.lib.mp.gl.landscape.parts

/**
 * A still picture of the landscape's art at a distance: the town areas' fences, bushes and props.
 */
typealias StaticPart = ImagePart
