/*
 * Checks how a landscape link is read: a numeric path gives the link without its query as the id
 * and the fragment's comment, a named path gives a bundled id, and a link with no fragment is
 * refused.
 */
package app.main

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandscapeLinkParserTest {

    @Test
    fun numericLinkKeepsCleanUrlAndTakesCommentFromFragment() {
        // The query is dropped from the id, and the comment is the fragment after its commento-
        // prefix.
        val link = parseLinkInfo("https://example.com/l/634?utm=x#commento-abc12")
        assertEquals("https://example.com/l/634", link.landscapeId)
        assertEquals("abc12", link.comment)
    }

    @Test
    fun namedLinkBecomesBundledLandscapeId() {
        assertEquals("example.weatherapp.village", parseLinkInfo("https://example.com/l/village#c").landscapeId)
        assertEquals("example.weatherapp.village", resolveLandscapeId("https://example.com/l/village?x=1"))
        // resolveLandscapeId leaves a numeric link's query in place, unlike parseLinkInfo.
        assertEquals("https://example.com/l/7?x=1", resolveLandscapeId("https://example.com/l/7?x=1"))
    }

    @Test(expected = IllegalStateException::class)
    fun linkWithoutFragmentIsRefused() {
        parseLinkInfo("https://example.com/l/634")
    }
}
