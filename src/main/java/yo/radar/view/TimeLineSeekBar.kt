package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.debug2.Localizer
import app.state.TimedLabel
import rs.lib.mp.event.Signal
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * The radar's time line: the weather cells, the seek bar over the radar's time moments with their
 * labels, and a retry line shown when loading failed. A drag that starts elsewhere over the time
 * controls moves the seek bar through [startDrag], [dragTo] and [stopDrag].
 */
class TimeLineSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    enum class State { LOADING_WEATHER, LOADED, ERROR, ERROR_LOADING_WEATHER }

    /**
     * Told when the user starts moving the seek bar, at each progress change (fromUser for the
     * user's own moves) and when the user lets go.
     */
    interface ProgressChangeListener {
        fun onStartTrackingTouch(seekBar: SeekBar?)
        fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
        fun onStopTrackingTouch(seekBar: SeekBar?)
    }

    val weatherCellsBar = WeatherCellsBar(context)
    val seekBarWithLabel = SeekBar(context)
    val retryRequested: Signal<Any?> = Signal()
    val cellsRetryRequested: Signal<Any?> = Signal()

    /** The location's time zone, in hours from GMT. */
    var timeZone = 0f

    var state = State.LOADING_WEATHER
        set(value) {
            field = value
            val error = value == State.ERROR || value == State.ERROR_LOADING_WEATHER
            statusView.visibility = if (error) VISIBLE else GONE
            statusView.text = Localizer.translate(if (value == State.ERROR) "Network error" else "Weather not loaded") +
                ". " + Localizer.translate("Tap to retry")
            seekBarWithLabel.isEnabled = value == State.LOADED || value == State.ERROR_LOADING_WEATHER
        }

    private val labelsView = LinearLayout(context)
    private val statusView = TextView(context)
    private var listener: ProgressChangeListener? = null
    private var dragging = false

    init {
        orientation = VERTICAL
        addView(weatherCellsBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(seekBarWithLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(labelsView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        statusView.gravity = Gravity.CENTER
        statusView.setTextColor(-0x1)
        statusView.setOnClickListener {
            if (state == State.ERROR) retryRequested.dispatch(null) else cellsRetryRequested.dispatch(null)
        }
        addView(statusView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        state = State.LOADING_WEATHER
        seekBarWithLabel.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                listener?.onStartTrackingTouch(seekBar)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                listener?.onProgressChanged(seekBar, progress, fromUser || dragging)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener?.onStopTrackingTouch(seekBar)
            }
        })
    }

    fun setProgressChangeListener(listener: ProgressChangeListener?) {
        this.listener = listener
    }

    fun setMax(max: Int) {
        seekBarWithLabel.max = max
    }

    fun setProgress(progress: Int) {
        seekBarWithLabel.progress = progress
    }

    /** One label a time moment, spread evenly under the seek bar. */
    fun setValues(labels: List<TimedLabel>) {
        labelsView.removeAllViews()
        for (label in labels) {
            val view = TextView(context)
            view.text = label.label
            view.gravity = Gravity.CENTER
            view.setTextColor(if (label.flag) -0x1 else -0x333334)
            labelsView.addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun startDrag() {
        dragging = true
        listener?.onStartTrackingTouch(seekBarWithLabel)
    }

    /** Moves the seek bar to the moment under the event's screen x. */
    fun dragTo(event: MotionEvent) {
        val bounds = Rect()
        if (!seekBarWithLabel.getGlobalVisibleRect(bounds)) return
        val left = bounds.left + seekBarWithLabel.paddingLeft
        val width = bounds.width() - seekBarWithLabel.paddingLeft - seekBarWithLabel.paddingRight
        if (width <= 0) return
        val fraction = ((event.rawX - left) / width).coerceIn(0f, 1f)
        seekBarWithLabel.progress = (fraction * seekBarWithLabel.max).roundToInt()
    }

    fun stopDrag() {
        dragging = false
        listener?.onStopTrackingTouch(seekBarWithLabel)
    }

    /** True over the retry line, which takes its own clicks. */
    fun isOverInteractiveArea(event: MotionEvent): Boolean {
        if (statusView.visibility != VISIBLE) return false
        val bounds = Rect()
        return statusView.getGlobalVisibleRect(bounds) && bounds.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    companion object {
        /** The clock time of a local time in milliseconds, such as "14:05". */
        fun formatTime(localTime: Long): String {
            val format = SimpleDateFormat("HH:mm", Locale.getDefault())
            format.timeZone = TimeZone.getTimeZone("GMT")
            return format.format(localTime)
        }
    }
}
