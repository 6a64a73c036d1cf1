/*
 * Picasso target that copies a successfully loaded bitmap into its loader's bitmap box. Failures
 * and load preparation do nothing, so the box keeps whatever value it had.
 */
package app.landscape.thumbnail

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class BitmapLoadTarget(private val loader: BitmapThumbnailLoader) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        // Picasso calls this on the main thread.
        loader.bitmap.value = bitmap
    }

    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }
}
