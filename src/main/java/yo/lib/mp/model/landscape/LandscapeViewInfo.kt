/*
 * Holds a landscape view's id and optional water info next to its LandscapeViewManifest, and reads
 * and writes the id and water as JSON. Assigning manifest sets hasManifest and, when that manifest
 * has a water config, also takes its id and pushes the config into a WaterInfo owned by this
 * object. copy builds an instance for another LandscapeInfo by assigning the manifest first and
 * then running setContent, so id and water end up as this object's values, not the manifest's.
 */
package yo.lib.mp.model.landscape

import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.thread.ThreadObject
import app.util.StringUtils

class LandscapeViewInfo(val landscapeInfo: LandscapeInfo) : ThreadObject() {
    /**
     * lateinit: reading manifest before any assignment throws, so callers test hasManifest first,
     * as copy does.
     */
    private lateinit var _manifest: LandscapeViewManifest
    var manifest: LandscapeViewManifest
        get() = _manifest
        set(value) {
            assertThread()
            assertSeal()
            _manifest = value
            hasManifest = true
            // Only a manifest with water changes id and water; one without water leaves both as
            // they were.
            value.water?.let {
                id = value.id
                if (water == null) water = WaterInfo(this)
                water!!.config = it
            }
        }
    @JvmField
    var hasManifest = false

    var id: String? = null
    var water: WaterInfo? = null

    fun copy(landscapeInfoCopy: LandscapeInfo): LandscapeViewInfo {
        assertThread()
        val info = LandscapeViewInfo(landscapeInfoCopy)
        if (hasManifest) info.manifest = manifest
        info.setContent(this)
        // setContent copies only id and water; the manifest is taken from this view info, and
        // the check makes it agree with the given LandscapeInfo.
        check(landscapeInfoCopy.hasManifest == info.hasManifest) { "Manifest missing" }
        return info
    }


    fun invalidate() {
        landscapeInfo.invalidateAll()
    }


    /**
     * Night is recognised purely by the id string, so it depends on whichever of readJson,
     * setContent or the manifest setter last set id.
     */
    val isNight: Boolean
        get() = ID_NIGHT == id


    fun readJson(node: JsonObject) {
        id = JsonHelpers.getString(node, "id")
        // A missing water object leaves any existing water untouched; a present one is read into
        // the existing WaterInfo or into a new one bound to this object.
        JsonHelpers.getObject(node, "water")?.let {
            if (water == null) {
                water = WaterInfo(this)
            }
            water!!.readJson(it)
        }
    }

    fun setContent(ob: LandscapeViewInfo) {
        assertThread()
        id = ob.id
        // Mirrors ob.water: cleared when ob has none, copied when this has none, and otherwise
        // updated in place so the existing WaterInfo object is kept.
        when (val water2 = ob.water) {
            null -> {
                water = null;
            }
            else -> when (val water1 = water) {
                null -> this.water = water2.copy(this)
                else -> water1.setContent(water2)
            }
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelpers.putString(map, "id", id)
        water?.let {
            it.writeJson(JsonHelpers.createChildObject(map, "water"))
        }
    }

    override fun toString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonHelpers.toJsonString(JsonObject(map)) + StringUtils.indent("\nmanifest...\n" + manifest)
    }

    companion object {
        @JvmField
        var ID_NIGHT = "night"
    }
}
