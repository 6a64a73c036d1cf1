package app.nativelib

import android.content.Intent

/**
 * Receives the result intent of a screen that was opened for a result; null when it gave none.
 */
interface ResultCallback {
    fun onResult(result: Intent?)
}
