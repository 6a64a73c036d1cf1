/*
 * Tree of option groups that read and write nested JSON. Each node handles its own fields through
 * doReadJson and doWriteJson, then passes each child the sub-object stored under that child's
 * name. Property changes reach YoModel.options.invalidate through invalidateOnChange, except while
 * the node itself is reading.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import kotlin.reflect.KProperty

import rs.lib.mp.json.JsonHelpers

import app.core.TimeUtils

import yo.lib.mp.model.YoModel

open class OptionsNode(val name: String) {
    /**
     * Blocks invalidation while doReadJson assigns loaded values, so loading does not queue a
     * save.
     */
    private var isReading = false
    private val children = ArrayList<OptionsNode>()

    fun addChild (child: OptionsNode) {
        children.add(child)
    }

    fun invalidate() {
        if (isReading) return
        YoModel.options.invalidate()
    }

    internal fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        // Values are compared with equals, so assigning an equal value does nothing.
        if (newValue != oldValue) invalidate()
    }

    fun readJson(json: JsonObject?) {
        // The flag is cleared before the children are read because each child keeps its own flag.
        isReading = true
        doReadJson(json)
        isReading = false
        for (child in children) {
            child.readJson(JsonHelpers.getObject(json, child.name))
        }
    }

    open protected fun doReadJson(json: JsonObject?) {
    }

    /**
     * Must run on the background thread. A child whose output map is empty is left out entirely
     * rather than written as an empty object.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val t = TimeUtils.getBackgroundThread()
        t.assertThread()
        doWriteJson(parent)
        for (child in children) {
            val json = LinkedHashMap<String, JsonElement>()
            child.writeJson(json)
            if (json.isNotEmpty()) {
                JsonHelpers.putObject(parent, child.name, JsonObject(json))
            }
        }
    }

    protected open fun doWriteJson(json: MutableMap<String, JsonElement>) {
    }


}
