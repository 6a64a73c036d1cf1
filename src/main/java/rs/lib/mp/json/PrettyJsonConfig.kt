/*
 * Builder settings for indented output that also coerce invalid input values to defaults.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonBuilder

internal val PrettyJsonConfig: (JsonBuilder) -> Unit = { json ->
    json.prettyPrint = true
    json.coerceInputValues = true
}
