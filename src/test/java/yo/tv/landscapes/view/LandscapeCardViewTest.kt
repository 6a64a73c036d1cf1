/*
 * Builds a card outside any activity and gives its image a plain drawable. It lays the card out
 * square at the width from its own layout params, focuses it, and checks the background colour and
 * the image bounds.
 */
package yo.tv.landscapes.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A TV landscape card with its thumbnail shown: the focused card's light stays in sight around it.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeCardViewTest {
    @Test
    fun theFocusedCardsLightShowsAroundItsThumbnail() {
        val card = LandscapeCardView(RuntimeEnvironment.getApplication())
        card.image.setImageDrawable(ColorDrawable(Color.BLUE))
        // The width from the card's own layout params is used for both measured sides.
        val size = card.layoutParams.width
        card.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY))
        card.layout(0, 0, size, size)
        // requestFocus succeeds only on a focusable view, which hasFocus then confirms.
        card.requestFocus()
        assertTrue(card.hasFocus())
        assertTrue((card.background as ColorDrawable).color == Color.WHITE)
        // An image inset from the left and the bottom leaves a margin in which the white
        // background shows.
        assertTrue(card.image.left > 0 && card.image.bottom < size)
    }
}
