package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

/**
 * The license state kept by [YoModel.licenseManager] (the trial start), under "license".
 */
object LicenseOptions : OptionsNode("license") {
    override fun doReadJson(json: JsonObject?) {
        YoModel.licenseManager.readJson(json ?: JsonObject(emptyMap()))
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.licenseManager.writeJson(parent)
    }
}
