/*
 * Holds a request code, flags, label and hint, keeping the bundle inside an ActivityResultData; it
 * can be copied whole or with a new code.
 */
package common

import app.util.Bundle2

class ActivityRequest(var code: Int, var flags: Int) {
    var label: String? = null
    var hint: String? = null
    private var data = ActivityResultData(flags)

    var bundle: Bundle2
        get() = data.bundle
        set(value) {
            data.bundle = value
        }

    fun copy(): ActivityRequest {
        val request = ActivityRequest(code, flags)
        request.label = label
        request.hint = hint
        // The copy gets the same Bundle2 instance, so changes made through either request show in
        // both.
        request.bundle = bundle
        return request
    }

    fun copyWithCode(code: Int): ActivityRequest {
        val request = copy()
        request.code = code
        return request
    }
}
