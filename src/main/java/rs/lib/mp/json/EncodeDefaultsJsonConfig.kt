package rs.lib.mp.json

import a5.c_2

/**
 * Turns on one builder option for default encoding.
 */
internal val EncodeDefaultsJsonConfig: (c_2) -> Unit = { json ->
    json.e(true)
}
