/*
 * Holds parallax settings read from a landscape's JSON: quality, focus, an optional radius factor
 * per axis, and speedRps. readJson replaces each one, falling back to its default when the key is
 * absent.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.pixi.Point2

class ParallaxInfo {
    var focus: Float = FOCUS
        private set
    /**
     * Null means no radius factor was given; x and y may differ.
     */
    var radiusFactor: Point2? = null
        private set
    /**
     * Stays 0 until readJson runs, which falls back to SPEED_RPS rather than 0.
     */
    var speedRps: Float = 0f
        private set
    var quality: Int = QUALITY
        private set

    fun readJson(json: JsonElement) {
        this.quality = JsonHelpers.getIntOrDefault(json, "quality", QUALITY)
        this.focus = JsonHelpers.getFloatOrDefault(json, "focus", FOCUS)
        val radiusJson = JsonHelpers.getByPath(json, "radiusFactor")
        // Cleared first so that a later readJson without radiusFactor drops the earlier value.
        this.radiusFactor = null
        // The object form needs both x and y; when getFloat gives NaN for either, the whole JSON
        // goes into the NumberFormatException message.
        if (radiusJson != null && radiusJson is JsonObject) {
            var x = JsonHelpers.getFloat(radiusJson, "x")
            if (x.isNaN()) {
                throw NumberFormatException("x is unexpected, json..." + JsonHelpers.toJsonString(
                    json))
            }

            var y = JsonHelpers.getFloat(radiusJson, "y")
            if (y.isNaN()) {
                throw NumberFormatException("y is unexpected, json..." + JsonHelpers.toJsonString(
                    json))
            }

            this.radiusFactor = Point2(x, y)
        } else {
            // The scalar form applies one number to both axes, e.g. 0.5 gives Point2(0.5, 0.5); a
            // missing key leaves null.
            val radius = JsonHelpers.getFloatOrDefault(json, "radiusFactor", Float.NaN)
            if (!radius.isNaN()) {
                this.radiusFactor = Point2(radius, radius)
            }
        }

        // SPEED_RPS is a mutable field, so the default is whatever value it holds when this line
        // runs.
        this.speedRps = JsonHelpers.getFloatOrDefault(json, "speedRps", SPEED_RPS)
    }

    companion object {
        private const val QUALITY = 1
        private const val FOCUS = 0.0f
        @JvmField
        var SPEED_RPS: Float = 0.25f
    }
}
