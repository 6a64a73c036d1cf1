/*
 * Keeps a reference-counted cache of bitmaps keyed by path or by "res:<id>", touched only on the
 * background thread, which every method checks. requestPath or requestResource creates an item or
 * increments its count. onTaskStarted attaches the loading task, and onTaskFinished stores the
 * loaded bitmap or frees it if nobody still wants it. Each release call decrements the count; at
 * zero it cancels a still-running task, frees the stored bitmap and removes the item. Requests and
 * releases must therefore be paired one to one per key.
 */
package app.bitmap2

import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import java.util.LinkedHashMap

object BitmapManager {
    /**
     * Insertion order is kept, so describe lists keys in the order they were first requested.
     */
    private val items = LinkedHashMap<String, CacheItem>()
    val isDebug = false


    @JvmStatic
    fun keyForResource(resourceId: Int): String {
        return "res:$resourceId"
    }

    /**
     * For example, two requests of resource 5 and one of "a.png" give "res:5(2) a.png(1) ".
     */
    @JvmStatic
    fun describe(): String {
        TimeUtils.getBackgroundThread().checkThread()
        val b = StringBuilder()
        for ((key, value) in items) {
            b.append(key + "(" + value.requestCount + ") ")
        }
        return b.toString()
    }

    @JvmStatic
    val hasItems: Boolean
        get() {
            TimeUtils.getBackgroundThread().checkThread()
            return !items.isEmpty()
        }

    /**
     * An unknown key or a count already at zero is logged and ignored, so an extra release does
     * not remove an item that another caller still holds.
     */
    private fun releaseKey(key: String) {
        TimeUtils.getBackgroundThread().checkThread()
        val item: CacheItem?
        val bitmap: BitmapData?
        item = items[key]
        if (item == null) {
            Logger.severe("item is null, key=$key")
            return
        }
        if (item.requestCount < 1) {
            Logger.severe("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.requestCount + ", key=" + key)
            return
        }
        item.requestCount = item.requestCount - 1
        bitmap = item.bitmap
        val task = item.task
        if (isDebug) {
            Logger.info("releaseBitmap(), key=" + key + ", counter=" + item.requestCount + ", item.task=" + task + ", item.bitmap=" + bitmap)
        }
        if (item.requestCount == 0) {
            if (task != null) {
                Logger.info("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=$key")
                val taskCopy = task

                // Cancellation is posted and applied only if the task is still running then. The
                // item is removed right away, so when that task finishes, onTaskFinished finds no
                // item and releases any bitmap itself.
                TimeUtils.getBackgroundThread().post {
                    Logger.info("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + key + ", task.isRunning()=" + taskCopy.isRunning)
                    if (taskCopy.isRunning) {
                        taskCopy.cancel()
                    }
                }
            }
            if (bitmap != null) {
                bitmap.release(key)
                if (isDebug) Logger.info("bitmap released " + bitmap.width + "x" + bitmap.height + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000 + " MB" + ", key=" + key)
                item.bitmap = null
            }
            // After removal, a new request for the same key starts a fresh item with count 1.
            items.remove(key)
        }
    }

    fun getTaskForResource(resourceId: Int): BitmapLoadTask? {
        TimeUtils.getBackgroundThread().checkThread()
        val key = keyForResource(resourceId)
        val item = items[key]
            ?: // nothing was ever requested
            return null
        return item.task
    }

    fun getTaskForPath(path: String): BitmapLoadTask? {
        TimeUtils.getBackgroundThread().checkThread()
        val item = items[path]
            ?: // nothing was ever requested
            return null
        return item.task
    }

    fun getBitmapForResource(resourceId: Int): BitmapData? {
        TimeUtils.getBackgroundThread().checkThread()
        val key = keyForResource(resourceId)
        val item = items[key]
            ?: // nothing was ever requested
            return null
        // A stored bitmap that has already been released is treated as a fatal state here, after
        // tagging the crash report with the key.
        if (item.bitmap != null && item.bitmap!!.isReleased) {
            CrashReporter.setStringKey("key", key)
            error("bitmap released")
        }
        return item.bitmap
    }

    fun getBitmapForPath(path: String): BitmapData? {
        TimeUtils.getBackgroundThread().checkThread()
        val item = items[path]
            ?: // nothing was ever requested
            return null
        return item.bitmap
    }

    /**
     * Called both from the task's doFinish and from onLoadFinish on cancellation, so it only
     * detaches the task for failed or cancelled loads and leaves the count alone.
     */
    fun onTaskFinished(task: BitmapLoadTask) {
        TimeUtils.getBackgroundThread().checkThread()
        var bitmap: BitmapData?
        val key = task.key
        if (isDebug) Logger.info("BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled)
        val item = items[key]
        bitmap = task.bitmap
        if (task.isCancelled || task.getError() != null) {
            if (item != null) {
                item.task = null
            }
            return
        }
        // Success without a bitmap is only reported; the item keeps its task reference.
        if (bitmap == null) {
            CrashReporter.setStringKey("key", key)
            val e = IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error")
            CrashReporter.recordException(e)
            return
        }
        if (bitmap.isReleased) {
            CrashReporter.setStringKey("key", key)
            error("bitmap is released")
        }
        // The item was removed by a release to zero while loading, so the freshly loaded bitmap is
        // freed instead of cached.
        if (item == null) {
            bitmap.release(key)
            return
        }
        item.task = null
        // Every requester released before the load ended, so the bitmap is freed and the item
        // dropped rather than stored.
        if (item.requestCount == 0) {
            bitmap.release(key)
            if (isDebug) {
                val bb = item.bitmap ?: error("Required value was null.")
                Logger.info("bitmap released " + bb.width + "x" + bb.height + ", " + bb.width * bb.height * 4 / 1000 / 1000 + " MB" + ", key=" + key)
            }
            items.remove(key)
            return
        }
        item.bitmap = bitmap
    }

    fun onTaskStarted(task: BitmapLoadTask) {
        TimeUtils.getBackgroundThread().checkThread()
        val key = task.key
        if (isDebug) {
            Logger.info("BitmapManager.onLoadTaskStart(), key=$key")
        }
        // A task started without a prior request has no item, and this throws.
        val item = items.get(key) ?: error("Required value was null.")
        item.task = task
    }

    fun releaseResource(resourceId: Int) {
        TimeUtils.getBackgroundThread().checkThread()
        releaseKey(keyForResource(resourceId))
    }

    fun releasePath(path: String) {
        TimeUtils.getBackgroundThread().checkThread()
        releaseKey(path)
    }

    fun requestResource(resourceId: Int) {
        TimeUtils.getBackgroundThread().checkThread()
        val key = keyForResource(resourceId)
        var item = items[key]
        if (item == null) {
            item = CacheItem()
            items.put(key, item)
        }
        // Repeated requests share one item: requesting resource 7 twice gives "res:7" a count of
        // 2, and the bitmap survives until both releases.
        item.requestCount = item.requestCount + 1
        if (isDebug) {
            Logger.info("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.requestCount)
        }
    }

    fun requestPath(path: String) {
        TimeUtils.getBackgroundThread().checkThread()

        var item = items[path]
        if (item == null) {
            item = CacheItem()
            items.put(path, item)
        }
        item.requestCount = item.requestCount + 1
        if (isDebug) {
            Logger.info("requestBitmap(), path=" + path + ", counter=" + item.requestCount)
        }
    }

    private class CacheItem {
        var task: BitmapLoadTask? = null
        var bitmap: BitmapData? = null
        var requestCount = 0
    }
}
