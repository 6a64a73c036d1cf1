/*
 * Holds a cat's body colour and stripe colour, where -1 means no stripe.
 */
package yo.lib.gl.town.cat

class CatStyle @JvmOverloads constructor(var color: Int, var stripeColor: Int = -1)
