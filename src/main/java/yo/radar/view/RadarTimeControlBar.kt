package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

/**
 * The radar's bottom controls: the time line and, in landscape, a play button beside it.
 */
class RadarTimeControlBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    val playButton = RadarPlayButton(context)
    val timeLineSeekBar = TimeLineSeekBar(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(playButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(timeLineSeekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        setPlayVisible(false)
    }

    fun setPlayVisible(visible: Boolean) {
        playButton.visibility = if (visible) VISIBLE else GONE
    }
}
