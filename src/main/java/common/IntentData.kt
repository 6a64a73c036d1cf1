/*
 * Carries a code, an optional bundle and a uri; copy builds a new instance that shares the same
 * bundle.
 */
package common

import app.util.Bundle2

class IntentData(var code: Int = 0, var bundle: Bundle2? = null) {
    var uri: String? = null

    fun copy(): IntentData {
        val data = IntentData()
        data.code = code
        data.bundle = bundle
        data.uri = uri
        return data
    }
}
