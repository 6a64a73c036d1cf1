/*
 * Holds the depth settings of a landscape view: near, far and horizon distances, horizon start
 * depth and horizon graph shift. Each value starts at a built-in default, and readJson replaces it
 * from JSON, using that default wherever a key is absent.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelpers

class DepthInfo() {

    // Default depth info values
    companion object {
        private const val NEAR_METERS = 300f
        private const val FAR_METERS = 1500f
        private const val HORIZON_METERS = 0f
        private const val HORIZON_START_DEPTH = 1f

        private const val HORIZON_GRAPH_SHIFT_X = 5f * 1000f
    }

    var nearMeters = NEAR_METERS
        private set

    var farMeters = FAR_METERS
        private set

    var horizonMeters = HORIZON_METERS
        private set

    var horizonGraphShiftX = HORIZON_GRAPH_SHIFT_X
        private set

    var horizonStartDepth = HORIZON_START_DEPTH
        private set

    /**
     * Every field is overwritten on each call, so a key missing from a later JSON resets that
     * field to its default rather than keeping an earlier value.
     */
    fun readJson(json: JsonElement) {
        nearMeters = JsonHelpers.getFloatOrDefault(json, "nearMeters", NEAR_METERS)
        farMeters = JsonHelpers.getFloatOrDefault(json, "farMeters", FAR_METERS)
        horizonMeters = JsonHelpers.getFloatOrDefault(json, "horizonMeters", 0f)
        horizonStartDepth = JsonHelpers.getFloatOrDefault(json, "horizonStartDepth", 1f)
        horizonGraphShiftX = JsonHelpers.getFloatOrDefault(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
    }
}
