package rs.lib.mp.pixi

import o4.n_2

internal class UrlQueryExtractor(private val url: String): () -> String? {

    /**
     * Returns the text after the found "?", or null when none is found.
     */
    override fun invoke(): String? {
        val i = n_2.U(url, "?", 0, false, 6, null)
        return if (i != -1) url.substring(i + 1) else null
    }
}
