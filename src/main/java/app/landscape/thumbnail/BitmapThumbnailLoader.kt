/*
 * Loads a landscape thumbnail as a Bitmap into the observable bitmap box instead of into a view.
 * load() gets a request from the base loader and sends it into an anonymous Target. If Picasso
 * fails, loadLocalThumbnail empties the box and, for local or content-URL landscapes, asks the
 * base class to build an archive thumbnail. It then waits for onThumbReady and retries through
 * loadRemoteThumbnail, which delivers into BitmapLoadTarget. The target field holds whichever
 * Target is current.
 */
package app.landscape.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.holder.ValueBox
import app.organizer.LandscapeViewItem
import app.prompt.Log2
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import rs.lib.mp.event.asListener
import yo.lib.mp.model.landscape.LandscapeInfo

class BitmapThumbnailLoader(context: Context): LandscapeThumbnailLoader(context) {
    init {
        setTransformEnabled(false)
    }
    val bitmap = ValueBox<Bitmap?>(null)

    // Keeps a strong reference to the current Picasso target while it loads
    private var target: Target? = null

    // Item awaiting a remote reload once its archive thumbnail is ready
    private var thumbReadyItem: LandscapeViewItem? = null

    private val thumbReadyListener = asListener { e: LandscapeThumbnailLoader.ThumbReadyEvent ->
        if (e.viewItem !== thumbReadyItem) return@asListener
        // Cleared before reloading, so a repeated event for the same item does not start a second
        // reload.
        thumbReadyItem = null
        loadRemoteThumbnail(e.viewItem)
    }

    private fun loadLocalThumbnail(item: LandscapeViewItem) {
        // Emptied first, so the box holds no stale bitmap even when the method returns early
        // below.
        bitmap.value = null
        val info = item.landscapeInfo ?: return
        // Throws IllegalStateException if the landscape has no id.
        val id = checkNotNull(info.id)
        LandscapeInfo.apply {
            // Other landscapes stop here and the box stays null.
            if (!isLocal(id) && !isContentUrl(id)) {
                return
            }
        }
        // A single listener is kept registered and reloads only the latest pending item once.
        thumbReadyItem = item
        // Remove-then-add keeps exactly one registration however often this runs.
        onThumbReady.remove(thumbReadyListener)
        onThumbReady.add(thumbReadyListener)
        createArchiveThumbnail(0, item)
    }

    private fun loadRemoteThumbnail(item: LandscapeViewItem) {
        loadThumbnail(0, item, object : ThumbnailCallbacks {
            override fun onPlaceholder(resId: Int) = Unit

            override fun onCancel() = Unit

            override fun onRequest(request: RequestCreator, callback: Callback) {
                val target = BitmapLoadTarget(this@BitmapThumbnailLoader)
                request.into(target)
                // Stored so the target stays strongly reachable, because Picasso keeps only weak
                // references to targets.
                setTarget(target)
            }
        })
    }

    private fun loadIntoTarget(creator: RequestCreator, item: LandscapeViewItem) {
        val target = object : Target {
            override fun onBitmapLoaded(loaded: Bitmap, from: Picasso.LoadedFrom) {
                bitmap.value = loaded
            }

            // The retry goes through BitmapLoadTarget, whose failure callback is empty, so a
            // second failure does not loop back here.
            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                loadLocalThumbnail(item)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
        }
        // Stored before into(), because Picasso can deliver a cached bitmap synchronously inside
        // that call.
        setTarget(target)
        creator.into(target)
    }

    fun setTarget(target: Target) {
        this.target = target
    }

    /**
     * Resets only the bitmap box. The stored target and any pending thumbReadyItem are left as
     * they are.
     */
    fun clear() {
        bitmap.clear()
    }

    fun load(item: LandscapeViewItem) {
        Log2.log("BitmapThumbnailLoader", "load: ${item.landscapeId}")
        // Always index 0, unlike the view loader, which passes the caller's index.
        loadThumbnail(0, item, object : ThumbnailCallbacks {
            override fun onRequest(request: RequestCreator, callback: Callback) {
                loadIntoTarget(request, item)
            }

            override fun onPlaceholder(resId: Int) = Unit

            override fun onCancel() = Unit
        })
    }

}
