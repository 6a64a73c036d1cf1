/*
 * Builder setting that lets a Json instance parse relaxed input such as unquoted strings.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonBuilder

internal val LenientJsonConfig: (JsonBuilder) -> Unit = { json ->
    json.isLenient = true
}
