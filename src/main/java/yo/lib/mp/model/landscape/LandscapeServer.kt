package yo.lib.mp.model.landscape

import rs.lib.mp.file.AppStorage
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.file.PathUtils
import app.collections.ParamMap

object LandscapeServer {
    const val URL = "http://" + "landscape.weather.example"
    const val DOMAIN = "landscape.weather.example"
    /**
     * Built from URL rather than serverUrl, so page addresses keep the fixed host while file
     * addresses follow serverUrl.
     */
    const val LANDSCAPE_BASE_URL = "$URL/l"
    /** The address the landscapes' files are fetched from (their ids keep URL): the debug options' server address may replace it. */
    var serverUrl = URL
    /**
     * A getter, so the address is rebuilt on each read and follows later changes to serverUrl.
     */
    val RANDOMISE_LANDSCAPE_SCRIPT_URL get() = "$serverUrl/api/randomize_landscape"
    lateinit var defaultParams: ParamMap<String, String>

    private const val LOCAL_LANDSCAPE_ROOT_PATH = "landscape"
    private const val THUMB_FILE_NAME = "thumb.jpg"

    @JvmStatic
    val cachePath: String
        get() = AppStorage.cacheDir + "/" + LOCAL_LANDSCAPE_ROOT_PATH

    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(landscapeUrl: String): LocalDirectory {
        val shortId = parseShortId(landscapeUrl)
        return LocalDirectory(resolveCachePath(shortId))
    }

    /**
     * Returns the part of the landscape id after its last '/'.
     */
    @JvmStatic
    fun getShortId(landscapeId: String): String {
        val i = landscapeId.lastIndexOf("/")
        // An id without '/' throws. Example: "http://host/l/634" gives "634".
        check(i != -1) { "/ not found in $landscapeId" }
        val shortId = landscapeId.substring(i + 1)
        return shortId
    }

    @JvmStatic
    fun isLandscapeCommentoUrl(url: String?): Boolean {
        if (url == null) return false
        return isLandscapeUrl(url) && url.contains("#commento")
    }

    @JvmStatic
    fun isLandscapeUrl(url: String?): Boolean {
        // Accepts both schemes, but only as a prefix directly followed by DOMAIN; null gives
        // false.
        return url != null && (url.startsWith("http://" + DOMAIN) || url.startsWith("https://" + DOMAIN))
    }

    @JvmStatic
    fun parseShortId(url: String): String {
        val s = PathUtils.getLastSegment(url)
        // Throws when PathUtils finds no last segment.
        return checkNotNull(s)
    }

    @JvmStatic
    fun resolveCachePath(shortId: String) = "$cachePath/$shortId"

    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String) = "$serverUrl/l/$shortId/$fileName"

    @JvmStatic
    fun resolvePhotoLandscapeUrl(shortId: String) = "$LANDSCAPE_BASE_URL/$shortId"

    @JvmStatic
    fun resolvePhotoThumbnailUrl(shortId: String) = "$serverUrl/l/$shortId/$THUMB_FILE_NAME"

    fun addBaseParams(inputUrl: String): String {
        var url = inputUrl
        // Each parameter is appended; the first one gets '?' unless the url already has one, for
        // example "a" with k=v and m=w gives "a?k=v&m=w".
        defaultParams.keys().forEach { key ->
            val value = defaultParams.get(key)
            url += (if (url.contains("?")) "&" else "?") + key + "=" + value
        }
        return url
    }

    /**
     * The task loads the file from serverUrl into the landscape's cache directory.
     */
    fun createFileDownloadTask(landscapeUrl: String, fileName: String): CachedFileLoadTask {
        val uri = createFileDownloadUri(landscapeUrl, fileName)
        val landscapeDir = getLandscapeDirForRemoteLandscape(landscapeUrl)
        return CachedFileLoadTask(uri, landscapeDir)
    }

    fun createFileDownloadUri(landscapeUrl: String, fileName: String): String {
        val shortId = parseShortId(landscapeUrl)
        return resolvePhotoFileUrl(shortId, fileName)
    }

    fun createNativeLandscapeCoverDownloadUri(shortId: String): String {
        return "http://appdata.weather.example/landscape/cover/$shortId.jpg"
    }
}
