package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import app.debug2.Localizer
import rs.lib.mp.event.Signal

/**
 * The radar's play/pause button: a press on "play" asks for playback through [playRequested] and
 * turns the button to "pause"; a press on "pause" asks for a stop through [pauseRequested].
 */
class RadarPlayButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatButton(context, attrs) {
    enum class ActionState { ACTION_PLAY, ACTION_PAUSE }

    val playRequested: Signal<Any?> = Signal()
    val pauseRequested: Signal<Any?> = Signal()
    var actionState = ActionState.ACTION_PLAY
        private set

    init {
        setActionState(ActionState.ACTION_PLAY)
        setOnClickListener {
            if (actionState == ActionState.ACTION_PLAY) {
                setActionState(ActionState.ACTION_PAUSE)
                playRequested.dispatch(null)
            } else {
                setActionState(ActionState.ACTION_PLAY)
                pauseRequested.dispatch(null)
            }
        }
    }

    fun setActionState(state: ActionState) {
        actionState = state
        text = Localizer.translate(if (state == ActionState.ACTION_PLAY) "Play" else "Pause")
    }

    fun setActive() {
        isEnabled = true
    }

    fun setInactive() {
        isEnabled = false
    }
}
