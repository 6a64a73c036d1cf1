/*
 * Reads only versionTimestamp from server JSON.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelpers

class ServerShowcaseVersionModel {
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel {
            // No default is supplied, so callers must handle a null version.
            val versionTimestamp = JsonHelpers.getString(json, "versionTimestamp")
            val model = ServerShowcaseVersionModel()
            model.versionTimestamp = versionTimestamp
            return model
        }
    }
}
