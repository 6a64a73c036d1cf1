package resultcode

import android.app.Activity

/**
 * The organizer's result codes for what an activity it started returned: cancel is 11, OK is 10;
 * the app's own codes (the landscape card's 10..14) pass through.
 */
object ResultCodes {
    @JvmStatic
    fun fromActivityResult(resultCode: Int): Int {
        return when (resultCode) {
            Activity.RESULT_CANCELED -> 11
            Activity.RESULT_OK -> 10
            else -> resultCode
        }
    }
}
