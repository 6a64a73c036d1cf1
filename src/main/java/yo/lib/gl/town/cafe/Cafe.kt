package yo.lib.gl.town.cafe

/**
 * A street café that comes and goes with its street life: attached and detached with it,
 * disposed with it.
 */
interface Cafe {
    fun attach()

    fun detach()

    fun dispose()
}
