/*
 * Builder settings that make a Json instance also write properties equal to their defaults.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonBuilder

internal val EncodeDefaultsJsonConfig: (JsonBuilder) -> Unit = { json ->
    json.encodeDefaults = true
}
