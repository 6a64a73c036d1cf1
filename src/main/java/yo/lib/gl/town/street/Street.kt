package yo.lib.gl.town.street

/**
 * A street across the screen, walked by the town's people (a CarStreet is driven instead).
 */
open class Street(x1: Float, z1: Float, x2: Float, z2: Float) : Road() {
    init {
        this.x1 = x1
        this.z1 = z1
        this.x2 = x2
        this.z2 = z2
    }
}
