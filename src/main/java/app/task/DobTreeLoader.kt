package app.task

import app.core.AppHolder
import app.landscape.organizer.MpFbTextureAtlas
import locator.Locator
import locator.PathLocator
import resource.ResourceLocator
import rs.lib.mp.RsError
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * Loads a flatbuffers .bin: a sprite tree's description ("FbDisplayObject", read as FbDob) or a
 * texture atlas's layout ("FbTextureAtlas", read as MpFbTextureAtlas). The task's root holds the
 * root table once it finishes.
 */
object DobTreeLoader {
    @JvmStatic
    fun load(locator: Locator, rootType: String): FbRootTask {
        return LoadTask(locator, rootType)
    }

    /**
     * A path without "://" that does not start with "/" is an asset, as are "assets://" paths;
     * other paths are files.
     */
    @JvmStatic
    fun readBytes(locator: Locator): ByteArray = open(locator).use { it.readBytes() }

    private fun open(locator: Locator): InputStream {
        if (locator is ResourceLocator) {
            val context = locator.resources ?: AppHolder.instance.context
            return context.resources.openRawResource(locator.resourceId)
        }
        var path = (locator as PathLocator).path
        var isAsset = !path.contains("://") && !path.startsWith("/")
        if (path.startsWith("assets://")) {
            path = path.substring(9)
            isAsset = true
        }
        if (isAsset) return AppHolder.instance.context.assets.open(path)
        return File(path.removePrefix("file://")).inputStream()
    }

    @JvmStatic
    fun parse(bytes: ByteArray, rootType: String): FbDisplayObject {
        val buffer = ByteBuffer.wrap(bytes)
        return when (rootType) {
            "FbTextureAtlas" -> MpFbTextureAtlas.getRootAsMpFbTextureAtlas(buffer)
            "FbDisplayObject" -> FbDob.getRootAsFbDob(buffer)
            else -> throw IllegalArgumentException("Unknown root type $rootType")
        }
    }

    private class LoadTask(private val locator: Locator, private val rootType: String) : FbRootTask() {
        init {
            name = "DobTreeLoader, $locator"
        }

        override fun doStart() {
            val root = try {
                parse(readBytes(locator), rootType)
            } catch (e: Exception) {
                errorFinish(RsError("error", "Load error", "$locator: ${e.message}"))
                return
            }
            setRoot(root)
            done()
        }
    }
}
