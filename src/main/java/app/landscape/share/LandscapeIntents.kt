/*
 * Builds the intent that opens a landscape in this app, and reads the landscape id and update flag
 * back from a returned intent.
 */
package app.landscape.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import eraser.LandscapeResult

/**
 * Android-specific helpers for landscape open/result intents.
 */
object LandscapeIntents {
    @JvmStatic
    fun createOpenIntent(context: Context, uri: Uri, extras: Bundle?): Intent {
        val intent = Intent()
        intent.action = "yo.valdero.ACTION_OPEN_LANDSCAPE"
        intent.setPackage(context.packageName)
        intent.setDataAndType(uri, "application/yowindow")
        val scheme = uri.scheme ?: error("Required value was null.")
        // Before API 29, file URIs get an explicit target taken from the first matching activity,
        // so at least one activity must resolve.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && scheme.startsWith("file")) {
            val resolved = context.packageManager.queryIntentActivities(intent, 0)
            val className = resolved[0].activityInfo.name
            intent.setClassName(context.packageName, className)
        }
        if (extras != null) {
            intent.putExtras(extras)
        }
        return intent
    }

    @JvmStatic
    fun parseOpenResult(data: Intent): LandscapeResult {
        val result = LandscapeResult()
        // A null data URI becomes the string "null", and a missing extra reads as false.
        result.landscapeId = data.data.toString()
        result.success = data.getBooleanExtra("param_landscape_updated", false)
        return result
    }
}
