/*
 * Connects the base loader's thumbnail callbacks to a single ImageView: placeholders become the
 * view's image resource, and requests load straight into the view with the base class's callback.
 */
package app.landscape.thumbnail

import android.content.Context
import android.widget.ImageView
import app.organizer.LandscapeViewItem
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

class ImageViewThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context) {
    fun loadInto(index: Int, item: LandscapeViewItem, targetView: ImageView) {
        loadThumbnail(index, item, object : ThumbnailCallbacks {
            override fun onPlaceholder(resId: Int) {
                targetView.setImageResource(resId)
            }

            override fun onCancel() {
                // Cancels by view, so any request Picasso still holds for this ImageView is
                // dropped.
                picasso.cancelRequest(targetView)
            }

            override fun onRequest(request: RequestCreator, callback: Callback) {
                request.into(targetView, callback)
            }
        })
    }
}
