package app.water

import rs.lib.mp.task.Task2

/**
 * A landscape's preload of its water: starts the loads of the water layer's own textures, the
 * ripple normal map and the frames of the geo waves. The water draws with its flat stand-ins
 * until they arrive, so the task does not wait for them.
 */
class WaterLayerLoadTask(private val water: WaterLayer) : Task2() {
    init {
        name = "WaterLayerLoadTask"
    }

    override fun doStart() {
        water.loadTexture(WaterLayer.TextureType.RIPPLE, RIPPLE_PATH)
        water.loadGeoWaves(GEO_WAVES_PATH)
        done()
    }

    companion object {
        const val RIPPLE_PATH = "landscape/share/water/textures/ripple.png"
        const val GEO_WAVES_PATH = "landscape/share/water/geo_waves"
    }
}
