/*
 * Reads all text from the stream and parses it as a manifest; text that is not a JSON object
 * yields an unsealed default manifest instead of an error.
 */
package yo.lib.mp.model.landscape

import java.io.InputStream
import rs.lib.mp.file.Streams
import rs.lib.mp.json.JsonHelpers

object LandscapeManifestIo {
    @JvmStatic
    fun loadJson(stream: InputStream): LandscapeManifest {
        val json = JsonHelpers.tryParseObject(Streams.readTextStream(stream))
        val landscapeManifest = LandscapeManifest()
        if (json != null) {
            landscapeManifest.readJson(json)
            landscapeManifest.seal()
        }
        return landscapeManifest
    }
}
