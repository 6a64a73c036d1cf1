package yo.lib.gl.town.dog

import yo.lib.gl.town.cat.CatStyle

/**
 * A dog's coat: the same colour style as a cat's, without a stripe.
 */
typealias DogStyle = CatStyle
