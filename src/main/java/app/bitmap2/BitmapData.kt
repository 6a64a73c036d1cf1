/*
 * Defines the pixel container the bitmap loaders fill: subclasses set width, height and a buffer
 * and free it on release. The companion keeps a count and a list of live bitmap keys, changed only
 * through posts to the background thread.
 */
package app.bitmap2

import android.content.res.AssetManager
import app.core.TimeUtils
import java.nio.Buffer

abstract class BitmapData : Any() {
    var width = 0
    var height = 0

    /**
     * Set by subclasses; NativeBitmap frees its buffer on release only when this is true.
     */
    protected var owned = false

    var colorFormat = PixelFormat.RGBA
    abstract fun loadFromAsset(assets: AssetManager, fileName: String)
    abstract fun loadFromPath(path: String)
    abstract fun getBuffer(): Buffer?
    abstract val isReleased: Boolean
    abstract fun release(key: String)
    enum class PixelFormat { GRAYSCALE, RGBA }

    companion object {
        var count: Long = 0

        /**
         * keys of the bitmaps currently created
         */
        private val keys = ArrayList<String>()

        fun dumpKeys(): String {
            var res = java.lang.StringBuffer()
            for (key in keys) {
                res.append(key)
                res.append("\n")
            }
            return res.toString()
        }

        fun removeKey(key: String) {
            TimeUtils.getBackgroundThread().post {
                count--
                keys.remove(key)
            }
        }

        /**
         * The change is posted, so a new key shows up in count and dumpKeys only after the
         * background thread runs the post.
         */
        fun addKey(key: String) {
            TimeUtils.getBackgroundThread().post {
                count++
                keys.add(key)
            }
        }
    }
}
