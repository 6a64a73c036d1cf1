/*
 * Fills an ActivityRequest from an intent's data URI, MIME type and extras, and returns the same
 * request; a null intent changes nothing.
 */
package app.intent

import android.content.Intent
import app.compat.bundleToMap
import app.util.Bundle2
import common.ActivityRequest

fun ActivityRequest.applyIntent(intent: Intent?): ActivityRequest {
    if (intent == null) return this

    label = intent.data?.toString()
    hint = intent.type
    // Missing extras still replace the bundle with an empty Bundle2, so no earlier bundle
    // survives.
    bundle = intent.extras?.let { Bundle2(it.bundleToMap()) } ?: Bundle2()
    return this
}
