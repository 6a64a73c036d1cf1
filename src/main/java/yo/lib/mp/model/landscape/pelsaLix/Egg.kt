package yo.lib.mp.model.landscape.pelsaLix

/**
 * One egg of the egg hunt: its number and the landscape it hides in, once known.
 */
class Egg(@JvmField val id: Int) {
    @JvmField
    var landscapeId: String? = null

    var isFound = false
}
