/*
 * Holds process-wide server settings and builds world-request URLs from them. instantiate sets
 * serverUrl and clientId, and it must run before serverName, serverScriptUrl,
 * formatBaseUrlForWorldRequest or formatClientIdPostfix are used, because those lateinit
 * properties throw otherwise. version and params are shared mutable state that every world request
 * reads. locationServerUrl is also lateinit, but instantiate does not set it.
 */
package yo.lib.mp.model.server

import app.collections.ParamMap
import app.debug2.Localizer

object YoServer {
    /**
     * Server script location.
     */
    private const val SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl"

    /**
     * Test server.
     */
    private const val TEST_SERVER_URL = "http://he2.skyapp.example"
    const val CITEM_NOTIFICATION = "notification"
    const val CITEM_TEMPERATURE_NOTIFICATION = "temperatureNotification"
    const val CITEM_RAIN_NOTIFICATION = "rainNotification"

    /**
     * Current providers
     */
    const val CITEM_CURRENT_PROVIDERS = "currentProviders"

    /**
     * App context item
     */
    const val CITEM_APP = "app"
    lateinit var serverUrl: String

    lateinit var locationServerUrl: String

    const val CITEM_GEO_JOB = "geoJob"
    const val CITEM_WIDGET = "widget"
    const val CITEM_FAVORITE_LOCATIONS = "favoriteLocations"
    const val CITEM_SKY_ERASER_PREVIEW = "valdeRoPreview"
    const val CITEM_PROGRESS_WAIT_PAGE = "progressWaitPage"
    const val CITEM_WALLPAPER = "wallpaper"
    const val CITEM_TV_APP = "tvApp"
    const val CITEM_DAYDREAM = "daydream"
    lateinit var clientId: String

    /**
     * Server script API version
     */
    @JvmField
    var version = 0

    @JvmField
    val params = ParamMap<String, String>()

    @JvmStatic
    val serverName: String
        get() {
            var result = serverUrl
            val i = result.indexOf(".skyapp.example")
            if (i != -1) result = result.substring(0, i)
            if (result.indexOf("http://") != -1) result = result.substring(7)
            return result
        }

    @JvmStatic
    fun instantiate(serverUrl: String, clientId: String) {
        YoServer.serverUrl = serverUrl
        YoServer.clientId = clientId
    }

    val serverScriptUrl: String
        get() = serverUrl + SCRIPT_PATH

    /**
     * The query is built in this order: request=world, version if nonzero, then each params entry,
     * then lang once version is at least 2. For example, version 2 with params {a="1", b=null}
     * gives ?request=world&version=2&a=1&b&lang=…, where a null value leaves a bare key. Keys and
     * values are appended without URL encoding.
     */
    fun formatBaseUrlForWorldRequest(): StringBuilder {
        val result = StringBuilder()
        result.append(this.serverScriptUrl)
        result.append("?")
        result.append("request=world")
        val version = version
        if (version != 0) {
            result.append("&version=" + version)
        }
        var p: String?
        for (key in params.keys()) {
            p = params.get(key)
            result.append("&")
            result.append(key)
            if (p != null) {
                result.append("=")
                result.append(p)
            }
        }
        if (version >= 2) {
            // With version 2 or higher a locale must be set, otherwise this throws
            // IllegalStateException.
            val lang = Localizer.locale ?: throw IllegalStateException("Required value was null.")
            result.append("&lang=" + Localizer.getLanguageCode(lang))
        }

        return result
    }

    /**
     * Throws if instantiate has not set clientId yet.
     */
    fun formatClientIdPostfix(): String {
        return "&cid=$clientId"
    }
}
