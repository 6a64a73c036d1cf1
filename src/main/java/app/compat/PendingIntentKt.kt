@file:JvmName("PendingIntentKt")

package app.compat

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Creates an activity [PendingIntent] with the appropriate flags based on the Android version.
 *
 * @param context The context used to create the PendingIntent.
 * @param requestCode The request code for the PendingIntent.
 * @param intent The Intent to be wrapped by the PendingIntent.
 * @param flags The flags for the PendingIntent. On Android 12 (S) or higher,
 * [PendingIntent.FLAG_IMMUTABLE] will be added automatically.
 * @return The created [PendingIntent].
 */
fun getActivityPendingIntent(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
): PendingIntent {
    // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is always added
    // there. This means the intent cannot be filled in by the sender on those versions, even if
    // the caller passes FLAG_MUTABLE.
    val compatibleFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags or PendingIntent.FLAG_IMMUTABLE
    } else {
        flags
    }

    return PendingIntent.getActivity(
        context,
        requestCode,
        intent,
        compatibleFlags,
    )
}

/**
 * Creates a broadcast [PendingIntent] with appropriate flags for compatibility across different Android versions.
 *
 * @param context The [Context] in which to create the [PendingIntent].
 * @param requestCode The request code to use for the [PendingIntent].
 * @param intent The [Intent] to broadcast.
 * @param flags The flags to use for the [PendingIntent]. If Android version is 12 (S) or higher, [PendingIntent.FLAG_IMMUTABLE] will be added automatically.
 * @return The created broadcast [PendingIntent].
 */
fun getBroadcastPendingIntent(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
): PendingIntent {
    // FLAG_IMMUTABLE is added from API 31, as in getActivityPendingIntent.
    val compatibleFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags or PendingIntent.FLAG_IMMUTABLE
    } else {
        flags
    }

    return PendingIntent.getBroadcast(
        context,
        requestCode,
        intent,
        compatibleFlags,
    )
}

/**
 * Same as [getBroadcastPendingIntent], but returns null when no [PendingIntent] could be created.
 */
fun getBroadcastPendingIntentAlt(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
): PendingIntent? {
    // A null result is only possible when flags includes FLAG_NO_CREATE and no matching
    // PendingIntent exists, which is why this variant returns a nullable type.
    val compatibleFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags or PendingIntent.FLAG_IMMUTABLE
    } else {
        flags
    }

    return PendingIntent.getBroadcast(
        context,
        requestCode,
        intent,
        compatibleFlags
    )
}
