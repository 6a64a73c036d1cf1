/*
 * Feeds ActivityRequest.applyIntent a null intent, then an intent with data, type and an extra,
 * then an empty intent. It checks how each one replaces the request's label, hint and bundle. One
 * request object is reused throughout, so every step starts from what the step before left behind.
 */
package app.intent

import android.content.Intent
import android.net.Uri
import app.util.Bundle2
import common.ActivityRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An activity's result intent copied into the request the organizers read it from.
 */
@RunWith(RobolectricTestRunner::class)
class IntentUtilsTest {
    @Test
    fun resultIntentReplacesLabelHintAndBundle() {
        val request = ActivityRequest(7, 10)
        val old = Bundle2()
        old.putBoolean("stale", true)
        request.bundle = old

        // A null intent returns the request itself and keeps the old bundle object as it was.
        assertSame(request, request.applyIntent(null))
        assertSame(old, request.bundle)

        // The intent's data URI becomes the label and its MIME type becomes the hint.
        val intent = Intent().setDataAndType(Uri.parse("content://landscape/1"), "image/jpeg")
        intent.putExtra("landscapeId", "village")
        request.applyIntent(intent)
        assertEquals("content://landscape/1", request.label)
        assertEquals("image/jpeg", request.hint)
        assertTrue(request.bundle.hasKey("landscapeId"))
        // The old "stale" key is gone, so the intent's extras replace the bundle instead of being
        // merged into it.
        assertFalse(request.bundle.hasKey("stale"))

        // No extras still replaces the bundle, and no data clears the label.
        request.applyIntent(Intent())
        assertNull(request.label)
        assertFalse(request.bundle.hasKey("landscapeId"))
    }
}
