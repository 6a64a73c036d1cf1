package app.zenvaza

import android.os.Bundle
import app.task.DobTreeLoader
import resource.UrlRequest
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import java.nio.ByteBuffer

/**
 * Loads a binary file (an asset with "assets://", else a file) and hands its bytes to the parser;
 * the parsed object is loadedObject. bundle carries the caller's extra values along.
 */
class ZenvaZaLoadTask(private val path: String, private val parser: Parser<*>) : Task2() {
    val bundle = Bundle()
    var loadedObject: Any? = null
        private set

    fun interface Parser<T> {
        fun parse(byteBuffer: ByteBuffer): T
    }

    fun setFloat(key: String, value: Float) {
        bundle.putFloat(key, value)
    }

    override fun doStart() {
        val result = try {
            parser.parse(ByteBuffer.wrap(DobTreeLoader.readBytes(UrlRequest(path))))
        } catch (e: Exception) {
            errorFinish(RsError("error", "Load error", "$path: ${e.message}"))
            return
        }
        loadedObject = result
        done()
    }
}
