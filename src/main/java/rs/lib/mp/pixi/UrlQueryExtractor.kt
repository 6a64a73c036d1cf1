/*
 * Returns the text after the first "?" of the URL, or null when the URL has none.
 */
package rs.lib.mp.pixi

internal class UrlQueryExtractor(private val url: String): () -> String? {

    override fun invoke(): String? {
        val i = url.indexOf("?")
        return if (i != -1) url.substring(i + 1) else null
    }
}
