/*
 * Builds a sealed landscape description from manifest JSON text, pairing it with the given
 * landscape builder and a local path derived from the manifest id.
 */
package yo.lib.mp.gl.landscape.core

import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class LandscapeInfoFactory(private val builder: () -> Landscape, private val manifestJsonText: String) {
    fun createLandscapeInfo(): LandscapeInfo {
        val json = JsonHelpers.parseJson(manifestJsonText).jsonObject
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        // The flag is set before seal() so it is part of the sealed manifest.
        manifest.isPanDownAllowed = false
        manifest.seal()
        
        val id = JsonHelpers.getString(json, "id") as String
        val info = LandscapeInfo(id)
        info.manifest = manifest
        info.landscapeBuilder = builder
        
        var path = id
        // When the id contains the prefix, its first prefix-length characters are cut, so
        // "<prefix>forest" yields "landscape/forest"; other ids are used whole.
        if (path.indexOf("com.yowindow.") != -1) {
            path = path.substring("com.yowindow.".length)
        }
        info.localPath = "landscape/$path"
        
        return info
    }

    companion object
}
