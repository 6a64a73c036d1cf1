package rs.lib.mp.json

import a5.c_2

/**
 * Applies two builder options used for readable output.
 */
internal val PrettyJsonConfig: (c_2) -> Unit = { json ->
    json.h(true)
    json.d(true)
}
