/*
 * Builds the URL for the location autocomplete search. The object's initializer reads the app's
 * version name once from the package manager and keeps it in build for every later URL.
 * composeLocationSearchUrl URL-encodes the query and appends the optional parameters in a fixed
 * order. paramsProvider is lateinit, so it must be assigned before the first call, because the
 * method reads clientId from it each time.
 */
package yo.lib.mp.model.server

import android.content.pm.PackageManager
import android.text.TextUtils
import app.core.AppHolder
import app.core.Logger
import app.util.StringUtils
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object LocationServer {
    /**
     * Stays null when the package lookup fails, and then the build parameter is left out of every
     * URL.
     */
    private var build: String? = null
    lateinit var paramsProvider: ParamsProvider

    init {
        val app = AppHolder.instance
        val context = app.context
        try {
            build = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // The build parameter is left out of the URL
        }
    }

    @JvmStatic
    fun composeLocationSearchUrl(
        serverUrl: String,
        query: String,
        lang: String?,
        maxResponseCount: Int,
        citem: String,
    ): String? {
        // If UTF-8 encoding is unsupported, the exception is logged and the whole method returns
        // null instead of a URL.
        val uft8Query: String =
            try {
                URLEncoder.encode(query, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                Logger.logException(e)
                return null
            }

        // Queries with CJK characters get min_term_length=1 appended, so they become searchable
        // from a single character; for other queries the -1 sentinel keeps the parameter out of
        // the URL.
        val minTermLength = if (StringUtils.containsCjk(query)) 1 else -1
        val sb = StringBuilder()
        sb.append(serverUrl)
        sb.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=")
        sb.append(uft8Query)
        sb.append("&max_response_count=")
        sb.append(maxResponseCount)
        if (minTermLength != -1) {
            sb.append("&min_term_length=")
            sb.append(minTermLength)
        }
        if (lang != null) {
            sb.append("&lang=")
            sb.append(lang)
        }
        if (!TextUtils.isEmpty(build)) {
            sb.append("&build=")
            sb.append(build)
        }
        if (!TextUtils.isEmpty(citem)) {
            sb.append("&citem=")
            sb.append(citem)
        }
        sb.append("&output=json&format=2")
        // Reading an unassigned paramsProvider throws UninitializedPropertyAccessException; an
        // empty clientId only drops the cid parameter.
        val clientId = paramsProvider.clientId
        if (!TextUtils.isEmpty(clientId)) {
            sb.append("&cid=")
            sb.append(clientId)
        }

        return sb.toString()
    }

    interface ParamsProvider {
        val clientId: String
    }
}
