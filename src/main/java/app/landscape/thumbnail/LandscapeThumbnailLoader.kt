/*
 * Prepares Picasso requests for landscape thumbnails and hands them to a ThumbnailCallbacks
 * listener, which runs them. Remote thumbnails load by url. Local and content landscapes load
 * their stored thumbnail file; if that fails, the file is built from the landscape archive with a
 * ThumbnailTask and announced through onThumbReady. Requested urls and built files are collected
 * in pendingTags, which supplies the tags for cancelRequests and the cache keys that dispose or
 * the shared idle dispose timer invalidate. setThumbnailSize must be called before any load,
 * because the size is read from a lateinit field.
 */
package app.landscape.thumbnail

import android.content.Context
import android.net.Uri
import collections.CollectionUtils
import compliance.Compliance
import app.core.BuildConfig
import app.holder.DeferredQueue
import math.FloatMath
import app.organizer.LandscapeViewItem
import app.prompt.Log2
import app.prompt.SystemContext
import app.res.Dimens
import app.resources.Drawables
import hg.LandscapeStorage
import app.time.IdleTimer
import app.util.GeoUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import java.util.HashMap
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.asListener
import rs.lib.mp.pixi.Point
import yo.lib.mp.model.landscape.LandscapeInfo

abstract class LandscapeThumbnailLoader(context: Context) {
    private val cache = LandscapeStorage(context)
    /**
     * Holds urls used both as Picasso tags and as cache keys. DisposeListener keeps a reference to
     * this same list, so urls added after the timer starts are still invalidated.
     */
    private val pendingTags: MutableList<String> =
        mutableListOf<String>()
    /**
     * In-flight archive thumbnail tasks keyed by thumbnail url, so a repeated load error for the
     * same item does not start a second task; entries are removed when their task finishes.
     */
    private val loadingTasks = ConcurrentHashMap<String, ThumbnailTask>()

    private lateinit var myThumbnailSize: Point

    @JvmField
    val onThumbReady = DeferredQueue<ThumbReadyEvent>()

    /**
     * Receives a single null entry when the second distinct remote url finishes loading, as posted
     * through flushRunnable by scheduleFlush.
     */
    @JvmField
    val readyEvents = DeferredQueue<Any?>()
    private var transformation: Transformation? = null
    private var disposed = false

    /**
     * Remote urls whose request has finished, whether it succeeded or failed; callbacks keeps each
     * DownloadCallback by its url.
     */
    private val pendingUrls = HashSet<String>()
    private val callbacks = HashMap<String, DownloadCallback>()

    private var transformEnabled = true

    /**
     * Resource ID that is used as an image placeholder while loading
     */
    @JvmField
    var placeholderRes = Drawables.thumbnailPlaceholder

    private val flushRunnable = Runnable {
        readyEvents.enqueue(null)
    }

    private val handler = SystemContext.getInstance().handler

    /**
     * Rounded-corner transform built from the thumbnail corner radius dimension; it is used
     * whenever transforms are enabled and no custom transformation is set.
     */
    private val roundedTransform: Transformation

    init {
        // The dispose timer is static, so a new loader stops and forgets one left by an earlier
        // instance before it fires, keeping the previously cached thumbnails.
        val timer = disposeTimer
        if (timer != null) {
            Log2.i(TAG, "init: removing dispose timer")
            timer.stop()
            timer.signal.removeAll()
            disposeTimer = null
        }
        val dimensionPixelSize = context.resources.getDimensionPixelSize(Dimens.thumbnailCornerRadius)
        roundedTransform = RoundedCornersTransformation(dimensionPixelSize, 0, RoundedCornersTransformation.CornerType.ALL)
    }

    /**
     * Success and error both count as finished, so a failed download still advances the count that
     * triggers readyEvents.
     */
    private inner class DownloadCallback(private val url: String) : Callback {
        override fun onSuccess() {
            scheduleFlush(url)
        }

        override fun onError(e: Exception) {
            Log2.e(TAG, "download: onError $url")
            scheduleFlush(url)
        }
    }

    val picasso: Picasso
        get() = Picasso.get()

    fun cancelRequests() {
        var i = 0
        val size = pendingTags.size
        while (i < size) {
            picasso.cancelTag(pendingTags[i])
            i++
        }
    }

    /**
     * Records that loading finished for one url and posts the ready signal
     * when the second distinct url has finished.
     */
    private fun scheduleFlush(url: String) {
        if (disposed) return
        if (pendingUrls.contains(url)) return // each url is counted once
        pendingUrls.add(url)

        // Example: when three urls finish, the flush is posted once, when the second is added; the
        // third only grows the set.
        if (pendingUrls.size === 2) {
            handler.post(flushRunnable)
        }
    }

    protected fun createArchiveThumbnail(thumbIndex: Int, viewItem: LandscapeViewItem) {
        Log2.i(TAG, "createThumbnailFromLandscapeArchive: " + viewItem.landscapeId)
        GeoUtils.flushWorker()
        val info = viewItem.landscapeInfo ?: return
        val thumbnailUrl = viewItem.thumbnailUrl ?: return

        // check if we're already loading this thumbnail
        if (loadingTasks.containsKey(thumbnailUrl)) {
            return
        }
        val url = viewItem.thumbnailUrl ?: return
        val uri = if (info.localPath == null)
            (Uri.parse(info.id))
        else
            (Uri.parse("file://" + info.localPath))
        val width = FloatMath.ceilToInt(myThumbnailSize.x)
        val height = FloatMath.ceilToInt(myThumbnailSize.y)
        val task = ThumbnailTask(
            uri, width, height, info,
            url.replace("file://", "")
        )
        task.onFinishSignal.addOnceListener(asListener{
            loadingTasks.remove(thumbnailUrl)
            val outputFile = task.outputFile

            if (outputFile != null) {
                Log2.i(TAG, "onThumbFileReady: $outputFile")
                if (!disposed) {
                    pendingTags.add("file://" + outputFile.absolutePath)
                    val e = ThumbReadyEvent(thumbIndex, viewItem)
                    onThumbReady.enqueue(e)
                }
            }
        })
        // put into registry
        loadingTasks[thumbnailUrl] = task

        // start the task
        task.start()
    }

    /**
     * Cancels pending Picasso requests and, when asked, invalidates the cached items.
     */
    fun dispose(disposePicasso: Boolean) {
        GeoUtils.flushWorker()
        disposed = true
        onThumbReady.clear()
        readyEvents.clear()
        cancelRequests()
        if (disposePicasso) {
            clearCache(picasso, pendingTags)
        }
    }

    /**
     * Chooses the source. Content urls and landscapes with a local id go to loadLocalThumbnail.
     * Remote landscapes are skipped with no listener call while internet access is locked.
     * Everything else loads from its url.
     */
    protected fun loadThumbnail(thumbIndex: Int, item: LandscapeViewItem, listener: ThumbnailCallbacks) {
        GeoUtils.flushWorker()

        val thumbnailUrl = item.thumbnailUrl ?: return
        // Prevents duplicate tags, which would make cancelRequests cancel the same tag twice.
        if (!pendingTags.contains(thumbnailUrl)) {
            pendingTags.add(thumbnailUrl)
        }

        if (LandscapeInfo.isContentUrl(item.landscapeId)) {
            loadLocalThumbnail(thumbIndex, item, listener)
            return
        }

        val landscapeInfo = item.landscapeInfo;
        if (landscapeInfo != null) {
            val id = checkNotNull(landscapeInfo.id)
            if (LandscapeInfo.isLocal(id)) {
                loadLocalThumbnail(thumbIndex, item, listener)
                return
            }
        }


        if (Compliance.isInternetAccessLocked()) {
            if (LandscapeInfo.isRemote(item.landscapeId)) {
                return
            }
        }

        loadRemoteThumbnail(thumbnailUrl, listener)
    }

    fun setTransformation(transformation: Transformation?) {
        this.transformation = transformation
    }

    private fun loadRemoteThumbnail(url: String, listener: ThumbnailCallbacks) {
        val callback = DownloadCallback(url)

        callbacks[url] = callback

        val picasso: Picasso = picasso

        listener.onCancel()

        // The url is used as the tag so that cancelRequests can cancel this request.
        var creator: RequestCreator = picasso.load(url).tag(url).centerCrop()
        creator = creator.resize(FloatMath.ceilToInt(myThumbnailSize.x), FloatMath.ceilToInt(myThumbnailSize.y))
        if (transformEnabled) {
            creator = creator.transform(transformation ?: roundedTransform)
        }
        creator = creator.placeholder(placeholderRes)
        listener.onRequest(creator, callback)
    }

    /**
     * Shows the placeholder, then requests the stored thumbnail file without a tag; a load error
     * starts createArchiveThumbnail to build that file, and success needs no further step.
     */
    private fun loadLocalThumbnail(thumbIndex: Int, landscapeViewItem: LandscapeViewItem, listener: ThumbnailCallbacks) {
        listener.onPlaceholder(placeholderRes)

        val callback: Callback = object : Callback  {
            override fun onSuccess() {}

            override fun onError(e: Exception) {
                createArchiveThumbnail(thumbIndex, landscapeViewItem)
            }
        }

        var creator: RequestCreator = picasso.load(landscapeViewItem.thumbnailUrl).centerCrop()
        creator = creator.resize(FloatMath.ceilToInt(myThumbnailSize.x), FloatMath.ceilToInt(myThumbnailSize.y))
        if (transformEnabled) {
            creator = creator.transform(transformation ?: roundedTransform)
        }
        creator = creator.placeholder(placeholderRes)

        listener.onRequest(creator, callback)
    }

    fun setThumbnailSize(thumbnailSize: Point) {
        this.myThumbnailSize = thumbnailSize
    }

    /**
     * Enables or disables thumbnail transformation.
     */
    fun setTransformEnabled(flag: Boolean) {
        transformEnabled = flag
    }

    fun startDisposeTimer() {
        Log2.i(TAG, "startDisposeTimer: ...")
        GeoUtils.flushWorker()

        // The idle period is 10 minutes, or 10 seconds when BuildConfig.useSeconds is set; when it
        // fires, DisposeListener invalidates this loader's pendingTags in Picasso.
        val timer = IdleTimer((if (BuildConfig.useSeconds) TimeUnit.SECONDS else TimeUnit.MINUTES).toMillis(
            10L), 1)
        timer.signal.addListener(DisposeListener(this.picasso, pendingTags))
        timer.start()
        // Kept in the static field so the next loader instance can stop it and so clearCache can
        // tell that invalidation is still due.
        disposeTimer = timer
    }

    class ThumbReadyEvent(@JvmField var thumbIndex: Int, @JvmField var viewItem: LandscapeViewItem) : Event2(Event2.defaultType())

    protected class DisposeListener (private val picasso: Picasso, private val items: List<String>):
        EventListener<Event2> {
        override fun onEvent(value: Event2) {
            clearCache(picasso, items)
        }
    }

    companion object {
        private const val TAG = "LandscapeThumbnailLoader"

        private var disposeTimer: IdleTimer? = null

        /**
         * Acts only if a dispose timer is registered: it cancels and clears the timer, then
         * invalidates each url in the list. With no timer it only logs the item count, so
         * invalidation runs at most once per timer.
         */
        private fun clearCache(picasso: Picasso, item: List<String>) {
            Log2.i(TAG, "clearCache: items " + item.size)
            val timer = disposeTimer

            if (timer != null) {
                timer.cancel()
                disposeTimer = null
                if (item.isNotEmpty()) {
                    CollectionUtils.forEach(item, InvalidateTask(picasso))
                }
                Log2.i(TAG, "clearCache: finished")
            }
        }

        /**
         * Parses the current item as a uri and invalidates that entry in Picasso.
         */
        private class InvalidateTask (private val picasso: Picasso) :
            CollectionUtils.ItemTask<String>() {
            override fun run() {
                picasso.invalidate(Uri.parse(item))
            }
        }
    }
}
