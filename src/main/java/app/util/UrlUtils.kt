/*
 * Reads one query value by text search, without URL decoding.
 */
package app.util

object UrlUtils {
    @JvmStatic
    fun getUrlParam(url: String, name: String): String? {
        // Tries "&name=" before "?name=", so "u?a=1&b=2" gives "1" for a and "2" for b; the value
        // ends at the next "&".
        var p = "&$name="
        var idx = url.indexOf(p)
        if (idx == -1) {
            p = "?$name="
            idx = url.indexOf(p)
        }
        return if (idx != -1) {
            val afterName = url.substring(idx + p.length)
            val idx2 = afterName.indexOf("&")
            if (idx2 != -1) {
                url.substring(idx + p.length, idx + p.length + idx2)
            } else {
                url.substring(idx + p.length)
            }
        } else null
    }
}
