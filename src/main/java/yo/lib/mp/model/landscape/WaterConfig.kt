/*
 * Holds the settings of a landscape's water and fills them from a manifest object, keeping each
 * default where a key is absent. Wave, flow, reflection and colour settings come straight from the
 * JSON. angleX, biasY and dirZ are never read from it: only computeProjection sets them, from
 * horizonLevel, so it has to run after readJson and after any change to horizonLevel.
 * setIceParameters overrides the motion settings in place, and clone gives an independent copy for
 * per-state edits.
 */
package yo.lib.mp.model.landscape

import app.buffer.ControlPoint
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonHelpers
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.tan

/**
 * The water of a landscape view, as its manifest's "water" object gives it: the kind of water, how
 * it flows, its waves, reflections and colour, and the camera over it that computeProjection
 * derives from the horizon level. WaterLayer clones it per state and changes the clone.
 */
class WaterConfig {
    enum class Type { FAR, NEAR, OCEAN }

    enum class FlowDirectionType { WIND, FIXED, SEMICIRCLE }

    var type = Type.FAR
    var flowDirectionType = FlowDirectionType.WIND
    var flowDirection = ControlPoint(1f, 0f)
    var macros: MutableSet<String> = mutableSetOf()
    var allowFoam = false
    var allowInteractive = false

    /** The horizon's y in the view's pixels. */
    var horizonLevel = 0f
    var color = 0x3a5f7a
    var unitsToMeters = 0.01f

    var waveHeight = 1f
    var waveFrequency = 1f
    var lfWaveHeight = 0f
    var lfWaveFrequency = 1f
    var lfWaveChoppy = 0f
    var windSpeed = 1f
    var lfWindSpeed = 1f
    var waterSpeed = 0f
    var waterSpeedLf = 0f

    var fresnelF0 = 0.02f
    var opacity = 1f
    var reflectionPercent = 1f
    var lengthyReflections = 0f
    var smoothReflections = 0f
    var smoothReflectionsMax = 1f

    /** The camera's height over the water, in view units. */
    var camY = 1f
    var angleX = 0f
    var biasY = 0f
    var dirZ = 1f

    /**
     * Each key overwrites its field only when it is present, so reading a second object layers
     * over the first. Type names are uppercased before matching, so "ocean" gives OCEAN, and a
     * name outside the enum makes valueOf throw. flowDirection takes the first two array elements
     * as x and y.
     */
    fun readJson(json: JsonObject) {
        JsonHelpers.getString(json, "type")?.let { type = Type.valueOf(it.uppercase()) }
        JsonHelpers.getString(json, "flowDirectionType")?.let { flowDirectionType = FlowDirectionType.valueOf(it.uppercase()) }
        JsonHelpers.getArray(json, "flowDirection")?.let {
            flowDirection = ControlPoint(it[0].jsonPrimitive.content.toFloat(), it[1].jsonPrimitive.content.toFloat())
        }
        JsonHelpers.getArray(json, "macros")?.let { array -> macros = array.map { it.jsonPrimitive.content }.toMutableSet() }
        allowFoam = JsonHelpers.getBooleanOrDefault(json, "allowFoam", allowFoam)
        allowInteractive = JsonHelpers.getBooleanOrDefault(json, "allowInteractive", allowInteractive)
        horizonLevel = JsonHelpers.getFloatOrDefault(json, "horizonLevel", horizonLevel)
        // A leading "#" or "0x" is stripped and the rest is read as hex, so "#3a5f7a" and
        // "0x3a5f7a" both give 0x3a5f7a.
        JsonHelpers.getString(json, "color")?.let { color = it.removePrefix("#").removePrefix("0x").toInt(16) }
        unitsToMeters = JsonHelpers.getFloatOrDefault(json, "unitsToMeters", unitsToMeters)
        waveHeight = JsonHelpers.getFloatOrDefault(json, "waveHeight", waveHeight)
        waveFrequency = JsonHelpers.getFloatOrDefault(json, "waveFrequency", waveFrequency)
        lfWaveHeight = JsonHelpers.getFloatOrDefault(json, "lfWaveHeight", lfWaveHeight)
        lfWaveFrequency = JsonHelpers.getFloatOrDefault(json, "lfWaveFrequency", lfWaveFrequency)
        lfWaveChoppy = JsonHelpers.getFloatOrDefault(json, "lfWaveChoppy", lfWaveChoppy)
        windSpeed = JsonHelpers.getFloatOrDefault(json, "windSpeed", windSpeed)
        lfWindSpeed = JsonHelpers.getFloatOrDefault(json, "lfWindSpeed", lfWindSpeed)
        waterSpeed = JsonHelpers.getFloatOrDefault(json, "waterSpeed", waterSpeed)
        waterSpeedLf = JsonHelpers.getFloatOrDefault(json, "waterSpeedLf", waterSpeedLf)
        fresnelF0 = JsonHelpers.getFloatOrDefault(json, "fresnelF0", fresnelF0)
        opacity = JsonHelpers.getFloatOrDefault(json, "opacity", opacity)
        reflectionPercent = JsonHelpers.getFloatOrDefault(json, "reflectionPercent", reflectionPercent)
        lengthyReflections = JsonHelpers.getFloatOrDefault(json, "lengthyReflections", lengthyReflections)
        smoothReflections = JsonHelpers.getFloatOrDefault(json, "smoothReflections", smoothReflections)
        smoothReflectionsMax = JsonHelpers.getFloatOrDefault(json, "smoothReflectionsMax", smoothReflectionsMax)
        camY = JsonHelpers.getFloatOrDefault(json, "camY", camY)
    }

    /**
     * Tilts the camera so that the horizon falls on horizonLevel of a picture textureHeight pixels
     * high, seen through a vertical field of view of FIELD_OF_VIEW radians.
     */
    fun computeProjection(textureHeight: Int) {
        // biasY is the horizon's place as a fraction of the height. With horizonLevel 450 and
        // textureHeight 600 it is 0.75, which gives angleX = atan(0.25 * 2 * tan(0.4)) ≈ 0.208
        // radians and dirZ ≈ 0.978. A horizon at mid height gives angle 0 and dirZ 1.
        // textureHeight must be above zero.
        biasY = horizonLevel / textureHeight
        angleX = atan((biasY - 0.5f) * 2f * tan(FIELD_OF_VIEW / 2f))
        dirZ = cos(angleX)
    }

    /**
     * Frozen water: no waves, flow or foam, a matt surface with short reflections.
     */
    fun setIceParameters() {
        // Only the motion, foam, opacity and reflection settings change; type, colour, wave
        // frequencies and the projection stay as they are. Since macros is a set, calling this
        // twice still adds ICE only once.
        waveHeight = 0f
        lfWaveHeight = 0f
        windSpeed = 0f
        lfWindSpeed = 0f
        waterSpeed = 0f
        waterSpeedLf = 0f
        allowFoam = false
        allowInteractive = false
        opacity = 1f
        smoothReflections = smoothReflectionsMax
        lengthyReflections = 0f
        macros.add("ICE")
    }

    fun clone(): WaterConfig {
        val result = WaterConfig()
        result.type = type
        result.flowDirectionType = flowDirectionType
        result.flowDirection = ControlPoint(flowDirection.x, flowDirection.y)
        // flowDirection and macros get new objects, so edits to the clone leave the original
        // alone. The projection fields are copied too, so the clone needs no recompute until
        // horizonLevel changes.
        result.macros = macros.toMutableSet()
        result.allowFoam = allowFoam
        result.allowInteractive = allowInteractive
        result.horizonLevel = horizonLevel
        result.color = color
        result.unitsToMeters = unitsToMeters
        result.waveHeight = waveHeight
        result.waveFrequency = waveFrequency
        result.lfWaveHeight = lfWaveHeight
        result.lfWaveFrequency = lfWaveFrequency
        result.lfWaveChoppy = lfWaveChoppy
        result.windSpeed = windSpeed
        result.lfWindSpeed = lfWindSpeed
        result.waterSpeed = waterSpeed
        result.waterSpeedLf = waterSpeedLf
        result.fresnelF0 = fresnelF0
        result.opacity = opacity
        result.reflectionPercent = reflectionPercent
        result.lengthyReflections = lengthyReflections
        result.smoothReflections = smoothReflections
        result.smoothReflectionsMax = smoothReflectionsMax
        result.camY = camY
        result.angleX = angleX
        result.biasY = biasY
        result.dirZ = dirZ
        return result
    }

    companion object {
        /**
         * Vertical field of view in radians, about 45.8 degrees; computeProjection uses half of
         * it.
         */
        const val FIELD_OF_VIEW = 0.8f
    }
}
