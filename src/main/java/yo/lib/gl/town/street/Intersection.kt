package yo.lib.gl.town.street

/**
 * Where an avenue crosses a street: the indices name the street life's streets and avenues, the
 * street life links the two roads.
 */
class Intersection(@JvmField val streetIndex: Int, @JvmField val avenueIndex: Int) {
    lateinit var street: Street
    lateinit var avenue: Avenue
}
