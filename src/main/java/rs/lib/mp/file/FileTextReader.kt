package rs.lib.mp.file

import app.core.AppHolder
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

object FileTextReader {

    fun readText(path: String): String? {
        if (path.startsWith("assets://")) {
            val assetsPath = path.removePrefix("assets://")
            return try {
                val stream = AppHolder.instance.context.assets.open(assetsPath)
                val text = String(stream.readBytes(), Charsets.UTF_8)
                stream.close()
                text
            } catch (e: IOException) {
                null
            }
        }
        return try {
            // A missing file throws FileNotFoundException out of Streams.readText, so it is caught
            // here. An empty file also gives null.
            Streams.readText(File(path))
        } catch (e: FileNotFoundException) {
            null
        }
    }
}
