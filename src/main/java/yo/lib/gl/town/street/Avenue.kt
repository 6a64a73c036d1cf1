package yo.lib.gl.town.street

/**
 * A road leading into the depth: from (x1, z1) to (x2, z2), width1 wide at z1 and width2 at z2.
 */
class Avenue(x1: Float, z1: Float, width1: Float, x2: Float, z2: Float, width2: Float) : Road() {
    @JvmField
    var width1 = width1
    @JvmField
    var width2 = width2

    init {
        this.x1 = x1
        this.z1 = z1
        this.x2 = x2
        this.z2 = z2
    }
}
