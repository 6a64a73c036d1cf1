package rs.lib.mp.json

import a5.c_2

/**
 * Enables the builder option that parseJson relies on.
 */
internal val LenientJsonConfig: (c_2) -> Unit = { json ->
    json.g(true)
}
