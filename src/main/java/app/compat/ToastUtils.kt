package app.compat

import android.widget.Toast

/**
 * Toast lengths: a message the user may dismiss shows briefly, one they may not stays long.
 */
object ToastUtils {
    @JvmStatic
    fun toDuration(cancelable: Boolean): Int = if (cancelable) Toast.LENGTH_SHORT else Toast.LENGTH_LONG

    @JvmStatic
    fun toToastDuration(cancelable: Boolean): Int = toDuration(cancelable)

    @JvmStatic
    fun getDuration(cancelable: Boolean): Int = toDuration(cancelable)
}
