/*
 * Hands the non-null bitmap to the bitmap task when invoked, unless the task is cancelled.
 */
package app.main

import android.graphics.Bitmap
import yo.activity.ShareController

class SetBitmapAction(private val task: ShareController.BitmapTask,private val bitmap: Bitmap?):() -> Unit {
    override fun invoke() {
        if (task.isCancelled()) return
        task.onBitmapReady(checkNotNull(bitmap))
    }
}
