/*
 * Describes how one view of a landscape photo is shown: photo credits, entrance mode, rotation,
 * sky and horizon settings, mask blur, size, and optional depth, parallax and water data. readJson
 * fills these from a JSON object, while writeJson emits a subset and leaves out values equal to
 * their defaults or marking "unset" (-1 horizon, NaN blur radius). Most accessors call
 * assertThread and most setters also assertSeal, both inherited from ThreadObject. The owning
 * LandscapeManifest supplies the format version used by isOutlineBlurRequired and the default
 * view's water used when a view's water object is empty.
 */
package yo.lib.mp.model.landscape

import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.thread.ThreadObject
import app.core.CrashReporter
import app.core.FloatRange

class LandscapeViewManifest(private val manifest: LandscapeManifest) : ThreadObject() {
    var photoAuthor: String? = null
    var photoUrl: String? = null
    var photoSource: String? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    var description: String? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    /**
     * Holds ENTRANCE_DELAYED (0) or ENTRANCE_INSTANT (1), as set by readJson or copy.
     */
    var entranceMode = 0
        private set
    /**
     * The getter ignores the stored flag unless maskBlurRadius is NaN; with NaN, format versions
     * below 2 force true, and later versions return the stored flag. Example: a radius of 0.5
     * gives false even when true was stored.
     */
    var isOutlineBlurRequired = false
        get() {
            val state = maskBlurRadius.isNaN()
            if (!state) {
                return false
            }

            // manifests of format version below 2 always require the outline blur
            if (manifest.formatVersion < 2) {
                return true
            }
            return field
        }
    var rotation = 0

    var skyLevelRange: FloatRange? = null
        get() {
            assertThread()
            return field
        }
        private set
    var id: String? = null
    var width = -1
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (field == value) return
            field = value
        }
    var height = -1
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
        }
    var water: WaterConfig? = null
        private set
    var wantSky = DEFAULT_WANT_SKY
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    var wasSkyAutoMasked = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            field = value;
        }

    /**
     * -1 means no horizon level; isHorizonLevelSet and writeJson test for it, and
     * resetHorizonLevel restores it.
     */
    private var _horizonLevel = -1


    var parallaxInfo : ParallaxInfo? = null
        private set

    /**
     * isOutlineBlurRequired is copied as the getter computes it, so the copy stores the derived
     * value rather than this object's stored flag.
     */
    fun copy(manifestCopy: LandscapeManifest): LandscapeViewManifest {
        assertThread()
        val manifest = LandscapeViewManifest(manifestCopy)
        manifest.photoAuthor = photoAuthor
        manifest.photoUrl = photoUrl
        manifest.photoSource = photoSource
        manifest.description = description
        manifest.entranceMode = entranceMode
        manifest.isOutlineBlurRequired = isOutlineBlurRequired
        manifest.rotation = rotation
        manifest.wantSky = wantSky
        manifest.wasSkyAutoMasked = wasSkyAutoMasked
        // Writes the backing field directly because the horizonLevel setter throws on -1, the
        // unset value.
        manifest._horizonLevel = _horizonLevel
        manifest.maskBlurRadius = maskBlurRadius
        manifest.maskBlurScale = maskBlurScale
        return manifest
    }

    val isHorizonLevelSet: Boolean
        get() {
            assertThread()
            return horizonLevel >= 0
        }

    /**
     * An absent entrance reads as delayed; any string other than "instant" or "delayed" throws
     * IllegalArgumentException, which aborts readJson.
     */
    private fun entranceModeFromString(s: String?): Int {
        assertThread()
        if (s == null) return ENTRANCE_DELAYED
        if ("instant" == s) {
            return ENTRANCE_INSTANT
        }
        if ("delayed" == s) {
            return ENTRANCE_DELAYED
        }
        throw IllegalArgumentException("unexpected mode=$s")
    }

    /**
     * Delayed maps to null, which entranceModeFromString reads back as delayed.
     */
    private fun entranceModeToString(mode: Int): String? {
        assertThread()
        if (entranceMode == ENTRANCE_DELAYED) {
            return null
        }
        if (entranceMode == ENTRANCE_INSTANT) {
            return "instant"
        }
        throw IllegalArgumentException("unexpected mode=$mode")
    }

    /**
     * Returns a range only when both min and max read as numbers; if either is NaN the result is
     * null.
     */
    private fun parseRange(obj: JsonObject?): FloatRange? {
        assertThread()
        if (obj == null) {
            return null
        }
        val minF = JsonHelpers.getFloat(obj, "min")
        val maxF = JsonHelpers.getFloat(obj, "max")
        return if (!java.lang.Float.isNaN(minF) && !java.lang.Float.isNaN(maxF)) {
            FloatRange(minF, maxF)
        } else null
    }

    /**
     * rotation deg
     * skyLevelRange: {min, max}
     */
    fun readJson(node: JsonObject) {
        assertThread()
        this.description = JsonHelpers.getString(node, "description")
        photoSource = JsonHelpers.getString(node, "photoSource")
        photoAuthor = JsonHelpers.getString(node, "photoAuthor")
        photoUrl = JsonHelpers.getString(node, "photoUrl")
        entranceMode = entranceModeFromString(JsonHelpers.getString(node, "entrance"))
        isOutlineBlurRequired = JsonHelpers.getBooleanOrDefault(node, "outlineBlurRequired", false)
        rotation = JsonHelpers.getIntOrDefault(node, "rotation", 0)
        // Reset before the key check so that a node without wantSky restores the default instead
        // of keeping the previous value.
        wantSky = DEFAULT_WANT_SKY
        if (JsonHelpers.hasKey(node, "wantSky")) {
            wantSky = JsonHelpers.getBooleanOrDefault(node, "wantSky", true)
        }
        wasSkyAutoMasked = JsonHelpers.getBooleanOrDefault(node, "wasSkyAutoMasked", false)
        _horizonLevel = JsonHelpers.getIntOrDefault(node, "horizonLevel", -1)
        // Capped at 1; when the key is absent the NaN default stays, marking the blur radius as
        // unset.
        maskBlurRadius = JsonHelpers.getFloatOrDefault(node, "maskBlurRadius", DEFAULT_BLUR_RADIUS)
            .coerceAtLeast(DEFAULT_BLUR_RADIUS)
            .coerceAtMost(1f)
        // Clamped to 0..1 before it reaches the setter's range check, which would otherwise throw
        // Error.
        maskBlurScale = JsonHelpers.getFloatOrDefault(node, "maskBlurScale", 1f)
            .coerceAtLeast(0f)
            .coerceAtMost(1f)
        hudConflictLevel = JsonHelpers.getIntOrDefault(node, "hudConflictLevel", -1)
        width = JsonHelpers.getIntOrDefault(node, "width", -1)
        height = JsonHelpers.getIntOrDefault(node, "height", -1)
        skyLevelRange = parseRange(JsonHelpers.getObject(node, "skyLevelRange"))
        depthInfo = readDepthMapJson(node)
        parallaxInfo = readParallaxMapJson(node)
        water = readWaterJson(node)
    }

    private fun readDepthMapJson(obj: JsonObject): DepthInfo? {
        assertThread()
        var element = JsonHelpers.getByPath(obj, "depthMap")
        if (element == null) {
            return null;
        } else {
            val info = DepthInfo()
            info.readJson(element)
            return info;
        }
    }

    private fun readParallaxMapJson(obj: JsonObject): ParallaxInfo? {
        assertThread()
        val element = JsonHelpers.getByPath(obj, "parallaxMap")
        if (element == null) {
            return null;
        } else {
            val info = ParallaxInfo()
            info.readJson(element)
            return info;
        }
    }

    /**
     * A missing water key gives null; an empty object means the owning manifest's default view
     * water config is reused, and that same instance is returned rather than a copy.
     */
    private fun readWaterJson(element: JsonElement): WaterConfig? {
        assertThread()
        val obj = JsonHelpers.getObject(element, "water") ?: return null
        if (obj.isEmpty()) {
            return manifest.defaultView.water
        }
        val config = WaterConfig()
        config.readJson(obj)
        return config;
    }

    fun resetHorizonLevel() {
        assertThread()
        _horizonLevel = -1
    }

    fun resetMaskBlur() {
        assertSeal()
        assertThread()
        maskBlurScale = 1f
        maskBlurRadius = DEFAULT_BLUR_RADIUS
    }

    /**
     * Keeps rotation within 0..359 for steps up to ±360: 270 + 180 = 450 becomes 90, and 0 - 90 =
     * -90 becomes 270.
     */
    fun rotate(deg: Int) {
        assertThread()
        rotation += deg
        if (rotation >= 360) {
            rotation -= 360
        } else if (rotation < 0) {
            rotation += 360
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelpers.putString(map, "photoAuthor", photoAuthor)
        JsonHelpers.putString(map, "photoUrl", photoUrl)
        JsonHelpers.putString(map, "photoSource", photoSource)
        JsonHelpers.putString(map, "description", description)
        JsonHelpers.putString(map, "entrance", entranceModeToString(entranceMode))
        JsonHelpers.putBooleanIfDiffers(map, "outlineBlurRequired", isOutlineBlurRequired, false)
        JsonHelpers.putInt(map, "rotation", rotation)
        JsonHelpers.putBooleanIfDiffers(map, "wantSky", wantSky, DEFAULT_WANT_SKY)
        // wasSkyAutoMasked, like horizonLevel below, is written only when it differs from its
        // unset value, so readJson's defaults restore the omitted fields.
        if (wasSkyAutoMasked) {
            JsonHelpers.putBooleanIfDiffers(map, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        }
        if (_horizonLevel != -1) {
            JsonHelpers.putInt(map, "horizonLevel", _horizonLevel)
        }
        // Both blur values are written only when a radius is set; with a NaN radius both are
        // omitted, and readJson then falls back to NaN and 1.
        if (!maskBlurRadius.isNaN()) {
            JsonHelpers.putFloat(map, "maskBlurRadius", maskBlurRadius)
            JsonHelpers.putFloat(map, "maskBlurScale", maskBlurScale)
        }
    }

    override fun toString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonHelpers.toJsonString(JsonObject(map))
    }

    /**
     * Stays -1 when JSON has no hudConflictLevel; only readJson can set it.
     */
    var hudConflictLevel = -1
        get() {
            assertThread()
            return field
        }
        private set

    var depthInfo: DepthInfo? = null
        private set

    /**
     * Any negative level throws IllegalStateException, so the unset value -1 can only come back
     * through resetHorizonLevel, readJson or copy.
     */
    var horizonLevel: Int
        get() {
            assertThread()
            return _horizonLevel
        }
        set(i) {
            assertSeal()
            assertThread()
            if (i < 0) {
                throw IllegalStateException("Invalid level value $i")
            }
            _horizonLevel = i
            if (i < 0 && i != -1) {
                CrashReporter.reportException(IllegalArgumentException("Invalid horizon level $i"))
                _horizonLevel = 0
            }
        }

    companion object {
        const val ENTRANCE_DELAYED = 0
        const val ENTRANCE_INSTANT = 1
        const val DEFAULT_WANT_SKY = true
        /**
         * NaN doubles as "no mask blur radius"; code tests it with isNaN because NaN never equals
         * itself.
         */
        const val DEFAULT_BLUR_RADIUS = Float.NaN
    }

    /**
     * The range check lets NaN through because every comparison with NaN is false, which is how
     * resetMaskBlur, readJson and copy store the unset value.
     */
    var maskBlurRadius = DEFAULT_BLUR_RADIUS
        get() {
            assertThread()
            return field
        }

        set(value) {
            assertSeal()
            assertThread()
            if (value < 0 || value > 1) {
                throw Error("Invalid value $value")
            }
            field = value
        }

    /**
     * A scale of 1 is the default that resetMaskBlur restores and readJson uses when the key is
     * absent.
     */
    var maskBlurScale = 1f
        get() {
            assertThread()
            return field
        }

        set(value) {
            assertSeal()
            assertThread()
            if (value < 0 || value > 1) {
                throw Error("Invalid value $value")
            }
            field = value
        }
}
