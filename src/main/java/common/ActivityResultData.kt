/*
 * Carries a result code, a Bundle2 (a new one by default) and an optional uri.
 */
package common

import app.util.Bundle2

data class ActivityResultData(val code: Int, var bundle: Bundle2 = Bundle2(), val uri: String? = null) {
}
