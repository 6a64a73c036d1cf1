/*
 * Holds a landscape's manifest: top-level flags, pan limits, per-orientation pivot and undisclosed
 * size, optional UI descriptions, and a list of view manifests whose first entry is the main view.
 * readJson fills the manifest from a JSON object, taking the main view from the root node and
 * extra views from a "views" array. writeJson writes the root fields plus the main view back into
 * one flat map. Guarded setters call assertSeal and assertThread, and the loaders call seal() only
 * after readJson, so fields are filled before the manifest is sealed; doSeal then also seals its
 * views and orientation infos. copy() builds a new instance and does not call seal on it.
 */
package yo.lib.mp.model.landscape

import app.core.CrashReporter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import math.FloatMath
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Size
import rs.lib.mp.thread.ThreadObject
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

class LandscapeManifest : ThreadObject() {
    @JvmField
    var drawableId: Int = -1
    @JvmField
    var isPanDownAllowed: Boolean = true
    var isPublishingAllowed: Boolean = false
    var propertiesUi: LandscapePropertiesUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    /**
     * When JSON is read, NaN is what remains if the yMinPan or yMaxPan key is absent; writeJson
     * passes the value to putFloat unchanged.
     */
    var yMinPan: Float = Float.NaN
    var yMaxPan: Float = Float.NaN
    /**
     * views[0] is the main view: init adds one, readJson rebuilds the list with the root-level
     * view first, and copy keeps the order, so defaultView can index 0 after any of these.
     */
    val views = ArrayList<LandscapeViewManifest>()

    var version: Int = 1
        private set

    /**
     * Manifest format version.
     */
    var formatVersion: Int = CURRENT_FORMAT_VERSION
        private set
    /**
     * Both orientation infos stay null until readJson finds the matching key or setOrientationInfo
     * supplies one; resetDisplayModeParams sets both back to null.
     */
    private var landscapeInfo: OrientationInfo? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    private var portraitInfo: OrientationInfo? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var name: String? = null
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

    var type: String? = null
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

    /**
     * Both fields are lateinit, so reading pivot or undisclosedSize before it is set throws,
     * whereas copy() checks isInitialized and copies only what is present.
     */
    class OrientationInfo : ThreadObject() {
        private lateinit var _pivot: Point2
        private lateinit var _undisclosedSize: Size

        var pivot: Point2
            get() {
                assertThread()
                return _pivot
            }
            set(value) {
                assertThread()
                assertSeal()
                this._pivot = value
            }

        var undisclosedSize: Size
            get() {
                assertThread()
                return _undisclosedSize
            }
            set(value) {
                assertThread()
                assertSeal()
                this._undisclosedSize = value
            }

        /**
         * Assigns the clone's backing fields directly instead of going through the setters, so the
         * clone's assertSeal and assertThread checks are not run. New Point2 and Size objects are
         * filled with copyFrom, so the clone shares neither with the original.
         */
        fun copy(): OrientationInfo {
            val cloned = OrientationInfo()
            if (this::_pivot.isInitialized) {
                val pivot = Point2()
                cloned._pivot = pivot
                pivot.copyFrom(_pivot)
            }
            if (this::_undisclosedSize.isInitialized) {
                val undisclosedSize = Size()
                cloned._undisclosedSize = undisclosedSize
                undisclosedSize.copyFrom(_undisclosedSize)
            }
            return cloned
        }

        override fun hashCode(): Int {
            return 31 * pivot.hashCode() + undisclosedSize.hashCode()
        }

        /**
         * Two infos are equal when pivot x, y and size width, height each give the same
         * FloatMath.toInt result, so fractional differences that convert to the same Int are
         * ignored; any other type or null gives false.
         */
        override fun equals(other: Any?): Boolean {
            if (other is OrientationInfo) {
                val o1 = other
                if (this !== other) {
                    if (FloatMath.toInt(pivot.x) != FloatMath.toInt(o1.pivot.x)
                        || FloatMath.toInt(pivot.y) != FloatMath.toInt(o1.pivot.y)
                        || FloatMath.toInt(undisclosedSize.height) != FloatMath.toInt(o1.undisclosedSize.height)
                        || FloatMath.toInt(undisclosedSize.width) != FloatMath.toInt(o1.undisclosedSize.width)
                    ) {
                        return false
                    }
                }
                return true
            }
            return false
        }
    }

    /**
     * Starts with one view, so defaultView works before any JSON is read.
     */
    init {
        views.add(LandscapeViewManifest(this))
    }

    val defaultView: LandscapeViewManifest
        get() = views[0]

    /**
     * Sets pivot and undisclosed size for given [orientation] (1 is portrait, 2 is landscape).
     */
    fun setOrientationInfo(orientation: Int, value: OrientationInfo?) {
        assertSeal()
        assertThread()
        // Any other orientation value, such as 0 or 3, throws IllegalArgumentException.
        when (orientation) {
            1 -> portraitInfo = value
            2 -> landscapeInfo = value
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * Returns pivot and undisclosed size for given [orientation] (1 is portrait, 2 is landscape).
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        assertThread()
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun hasView(viewId: String): Boolean {
        assertThread()
        for (v in views) {
            if (v.id == viewId) return true
        }
        return false
    }

    /**
     * Missing keys fall back to defaults: type becomes "picture", version and formatVersion become
     * 1, panDown becomes true, allowPublish false and the pan limits NaN. A file without
     * formatVersion therefore reads as 1, while CURRENT_FORMAT_VERSION only applies to manifests
     * that never read JSON.
     */
    fun readJson(node: JsonObject) {
        assertThread()
        isPublishingAllowed = JsonHelpers.getBooleanOrDefault(node, "allowPublish", false)
        name = JsonHelpers.getString(node, "name")
        type = JsonHelpers.getString(node, "type") ?: "picture"
        version = JsonHelpers.getIntOrDefault(node, "version", 1)
        formatVersion = JsonHelpers.getIntOrDefault(node, "formatVersion", 1)
        isPanDownAllowed = JsonHelpers.getBooleanOrDefault(node, "panDown", true)
        yMinPan = JsonHelpers.getFloatOrDefault(node, "yMinPan", Float.NaN)
        yMaxPan = JsonHelpers.getFloatOrDefault(node, "yMaxPan", Float.NaN)
        portraitInfo = readOrientationJson(node, "portrait")
        landscapeInfo = readOrientationJson(node, "landscape")
        propertiesUi = readPropertiesUi(node, "propertiesUi")
        surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")

        // The view from init, or from an earlier read, is dropped, so the root-level view becomes
        // views[0] and later entries follow the order of the "views" array.
        views.clear()
        val main = LandscapeViewManifest(this)
        main.readJson(node)
        views.add(main)

        val viewsViews = JsonHelpers.getArray(node, "views")
        if (viewsViews != null) {
            for (rawItem in viewsViews) {
                val viewJson = rawItem.jsonObject
                val v = LandscapeViewManifest(this)
                // Only entries of the "views" array get their id assigned here, from the entry's
                // own "id" key.
                v.id = JsonHelpers.getString(viewJson, "id")
                v.readJson(viewJson)
                views.add(v)
            }
        }
        check(views.isNotEmpty()) { "myViews size is 0" }
    }

    /**
     * Returns null when the key is absent. Pivot coordinates are read as ints that default to 0,
     * so {"pivot":{"x":5}} yields (5.0, 0.0).
     */
    private fun readOrientationJson(json: JsonObject, propName: String): OrientationInfo? {
        assertThread()
        val orientationObject = JsonHelpers.getByPath(json, propName) ?: return null
        val v = OrientationInfo()
        val pivotJson = JsonHelpers.getByPath(orientationObject, "pivot")
        val pivot = Point2(
            JsonHelpers.getIntOrDefault(pivotJson, "x", 0).toFloat(),
            JsonHelpers.getIntOrDefault(pivotJson, "y", 0).toFloat()
        )
        v.pivot = pivot
        val undisclosedSizeJson = JsonHelpers.getByPath(orientationObject, "undisclosedSize")
        val size = Size()
        // An undisclosedSize object without "width" is reported to CrashReporter, and the whole
        // orientation is returned as null, not just the size.
        if (undisclosedSizeJson != null && !JsonHelpers.hasKey(undisclosedSizeJson, "width")) {
            CrashReporter.report(IllegalStateException("width missing"))
            return null
        }
        // Width and height pass through FloatMath.toInt before being stored as Float, so the
        // stored size holds whole numbers.
        size.width = FloatMath.toInt(JsonHelpers.getFloat(undisclosedSizeJson, "width")).toFloat()
        size.height = FloatMath.toInt(JsonHelpers.getFloat(undisclosedSizeJson, "height")).toFloat()
        v.undisclosedSize = size
        return v
    }

    /**
     * An absent array under propName yields null; otherwise the array is handed to
     * LandscapePropertiesUi.readJson. readSurpriseMenuUi below follows the same pattern.
     */
    private fun readPropertiesUi(json: JsonObject, propName: String): LandscapePropertiesUi? {
        assertThread()
        val propertiesJson = JsonHelpers.getArray(json, propName)
        return propertiesJson?.let {
            val landscapePropertiesUi = LandscapePropertiesUi()
            landscapePropertiesUi.readJson(it)
            landscapePropertiesUi
        }
    }

    private fun readSurpriseMenuUi(json: JsonObject, propName: String): LandscapeSurpriseMenuUi? {
        assertThread()
        val surpriseMenuJson = JsonHelpers.getArray(json, propName)
        return surpriseMenuJson?.let {
            val sUi = LandscapeSurpriseMenuUi()
            sUi.readJson(it)
            sUi
        }
    }

    fun serializeToString(): String {
        // LinkedHashMap keeps keys in the order writeJson puts them, so the serialized text
        // follows that order.
        val bytes = LinkedHashMap<String, JsonElement>()
        writeJson(bytes)
        return JsonHelpers.toJsonString(JsonObject(bytes))
    }

    override fun toString(): String {
        assertThread()
        return serializeToString()
    }

    /**
     * Writes a fixed string under "id" and omits allowPublish and panDown when they equal their
     * defaults, false and true. Orientations are written only when set. Only views[0] is written,
     * merged into the same map as the root fields, which mirrors readJson reading the main view
     * from the root node.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelpers.putString(map, "id", "#missing-on-purpose")
        JsonHelpers.putBooleanIfDiffers(map, "allowPublish", isPublishingAllowed, false)
        JsonHelpers.putInt(map, "version", version)
        JsonHelpers.putInt(map, "formatVersion", formatVersion)
        JsonHelpers.putString(map, "type", type)
        JsonHelpers.putString(map, "name", name)
        JsonHelpers.putBooleanIfDiffers(map, "panDown", isPanDownAllowed, true)
        JsonHelpers.putFloat(map, "yMinPan", yMinPan)
        JsonHelpers.putFloat(map, "yMaxPan", yMaxPan)

        portraitInfo?.let { writeOrientationJson(it, map, "portrait") }
        landscapeInfo?.let { writeOrientationJson(it, map, "landscape") }

        views[0].writeJson(map)
    }

    /**
     * Seals every view and whichever orientation infos are present; seal() reaches this after
     * readJson in deserialize and in the loaders.
     */
    override fun doSeal() {
        for (v in views) {
            v.seal()
        }
        portraitInfo?.seal()
        landscapeInfo?.seal()
    }

    /**
     * Pivot and size values are written as ints via FloatMath.toInt. A NaN width throws
     * RuntimeException after the pivot child has already been added to map.
     */
    private fun writeOrientationJson(orientation: OrientationInfo, map: MutableMap<String, JsonElement>, propName: String) {
        assertThread()
        val orientationJson = JsonHelpers.createChildObject(map, propName)
        val pivotJson = JsonHelpers.createChildObject(orientationJson, "pivot")
        JsonHelpers.putInt(pivotJson, "x", FloatMath.toInt(orientation.pivot.x))
        JsonHelpers.putInt(pivotJson, "y", FloatMath.toInt(orientation.pivot.y))
        if (orientation.undisclosedSize.width.isNaN()) throw RuntimeException("width missing")
        val undisclosedSizeJson = JsonHelpers.createChildObject(orientationJson, "undisclosedSize")
        JsonHelpers.putInt(undisclosedSizeJson, "width", FloatMath.toInt(orientation.undisclosedSize.width))
        JsonHelpers.putInt(undisclosedSizeJson, "height", FloatMath.toInt(orientation.undisclosedSize.height))
    }

    /**
     * Produces a deep copy: orientation infos are cloned and each view is copied with the new
     * manifest as owner. propertiesUi, surpriseMenuUi and drawableId are not assigned on the copy.
     */
    fun copy(): LandscapeManifest {
        assertThread()
        val c = LandscapeManifest()
        c.isPublishingAllowed = isPublishingAllowed
        c.version = version
        c.formatVersion = formatVersion
        c.type = type
        c.name = name
        c.isPanDownAllowed = isPanDownAllowed
        c.yMinPan = yMinPan
        c.yMaxPan = yMaxPan
        c.portraitInfo = portraitInfo?.copy()
        c.landscapeInfo = landscapeInfo?.copy()
        // Without this clear, c would keep its own init view at index 0, ahead of the copied
        // views.
        c.views.clear()
        for (v in views) {
            c.views.add(v.copy(c))
        }
        return c
    }

    fun resetDisplayModeParams() {
        assertThread()
        landscapeInfo = null
        portraitInfo = null
    }

    /**
     * Parses, fills, then seals; text that is not a JSON object throws at .jsonObject before
     * readJson runs.
     */
    fun deserialize(string: String) {
        val json = JsonHelpers.parseJson(string).jsonObject
        readJson(json)
        seal()
    }

    companion object {
        const val KEY_WIDTH: String = "width"
        const val KEY_HEIGHT: String = "height"
        const val KEY_UNDISCLOSED_SIZE: String = "undisclosedSize"
        /**
         * New manifests start at this format version; readJson replaces it with the file's value,
         * or with 1 when the key is absent.
         */
        const val CURRENT_FORMAT_VERSION: Int = 2
    }
}
