/*
 * Exposes widget settings as the widgets option node, passing JSON reading and writing straight to
 * one WidgetConfig instance.
 */
package app.wallpaper

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.options.OptionsNode
import yo.widget.WidgetConfig

object WidgetOptions : OptionsNode("widgets") {
    val widgets = WidgetConfig()

    override fun doReadJson(json: JsonObject?) {
        widgets.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        widgets.writeJson(parent)
    }
}
