package app.landscape.thumbnail

import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

/**
 * Where a loader's thumbnail goes: the placeholder while loading, the cancel of an earlier request
 * before a new one, and the prepared Picasso request.
 */
interface ThumbnailCallbacks {
    fun onPlaceholder(resId: Int)

    fun onCancel()

    fun onRequest(request: RequestCreator, callback: Callback)
}
