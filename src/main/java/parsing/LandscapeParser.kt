package parsing

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Reads what a landscape's content uri (as a file manager hands it over) names: the file name of
 * its last segment, and the place that segment points at: an embedded url ("file://...",
 * "https://..."), or a document id ("primary:Download/snow.yla") for a file on this device.
 */
object LandscapeParser {
    class ParsedLandscape(val name: String, val path: String) {
        fun isLocal(): Boolean = path.startsWith("/") || LandscapeInfo.isLocal(path)

        fun isRemote(): Boolean = LandscapeInfo.isRemote(path)
    }

    /**
     * Null when the uri has no path segment.
     */
    @JvmStatic
    fun parseUri(uri: String): ParsedLandscape? {
        val segment = Uri.parse(uri).lastPathSegment ?: return null
        val path = when {
            segment.contains("://") -> segment
            segment.contains(":") -> "/" + segment.substringAfter(":")
            else -> segment
        }
        return ParsedLandscape(segment.substringAfterLast('/'), path)
    }
}
