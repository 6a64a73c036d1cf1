/*
 * Builds a square, focusable TV card: a centre-cropped landscape thumbnail with a translucent
 * title strip along its bottom edge. When the card has focus, its white background shows through
 * the padding as a frame. bind sets only the title, and the thumbnail goes into the public image
 * view.
 */
package yo.tv.landscapes.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import tv.organizer.LandscapeCardItem

/**
 * A focusable TV card: the landscape's thumbnail with its title below; the focused card is lit.
 */
class LandscapeCardView(context: Context) : FrameLayout(context) {
    val image = ImageView(context)
    private val title = TextView(context)

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // The card is 200 dp square, so on a screen of density 2 it is 400 px on each side.
        val size = (200 * resources.displayMetrics.density).toInt()
        layoutParams = LayoutParams(size, size)
        // The focused card's light shows as a frame around the thumbnail.
        val frame = (4 * resources.displayMetrics.density).toInt()
        setPadding(frame, frame, frame, frame)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        title.setTextColor(Color.WHITE)
        // Black at alpha 0x99 (153 of 255) is about 60% opaque, so the photo shows faintly behind
        // the title.
        title.setBackgroundColor(0x99000000.toInt())
        title.gravity = Gravity.CENTER
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // A background of 0 is transparent, so an unfocused card has no frame.
        setOnFocusChangeListener { _, hasFocus -> setBackgroundColor(if (hasFocus) 0xffffffff.toInt() else 0) }
    }

    fun bind(item: LandscapeCardItem) {
        val landscape = item.landscape
        title.text = landscape.title ?: landscape.landscapeId
        // A landscape with no title but with showTitle set shows its landscape id as the title.
        title.visibility = if (landscape.showTitle || landscape.title != null) VISIBLE else GONE
    }
}
