package app.dialogs

import android.graphics.Bitmap
import app.prompt.Log2
import com.squareup.picasso.RequestCreator

/**
 * Loads the bitmap synchronously, returning null if loading fails.
 */
internal fun RequestCreator.loadBitmapOrNull(): Bitmap? =
    try {
        get()
    } catch (e: Throwable) {
        Log2.error("Picasso get error: $e")
        null
    }
