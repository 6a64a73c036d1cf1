package landscape.cover

import android.net.Uri
import rs.lib.mp.json.JsonHelpers
import stream.StreamOpener
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.util.zip.ZipInputStream

/**
 * Reads a landscape file (a zip archive) at a document uri into a LandscapeInfo whose id is the
 * uri: its manifest is the archive's "landscape.ywlj" entry. Null when the file can't be opened or
 * holds no readable manifest.
 */
class LandscapeInfoReader {
    fun readInfo(opener: StreamOpener, uri: Uri): LandscapeInfo? {
        val stream = opener.openStream(uri) ?: return null
        val text = ZipInputStream(stream).use { zip ->
            var entry = zip.nextEntry
            while (entry != null && entry.name != "landscape.ywlj") {
                entry = zip.nextEntry
            }
            if (entry == null) null else zip.readBytes().toString(Charsets.UTF_8)
        } ?: return null
        val json = JsonHelpers.tryParseObject(text) ?: return null
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.seal()
        val info = LandscapeInfo(uri.toString())
        info.manifest = manifest
        return if (info.hasManifest) info else null
    }
}
