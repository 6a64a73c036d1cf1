package alarm

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.alarms.AlarmInstance

/**
 * The ringing alarm's line over the activity's content: its time and label. The snooze and
 * dismiss choice is the HUD's alarm prompt.
 */
class AlarmView(private val activity: Activity) {
    private var view: TextView? = null

    fun show(instance: AlarmInstance?) {
        instance ?: return
        val view = view ?: createView().also { view = it }
        val time = String.format("%d:%02d", instance.hour, instance.minutes)
        view.text = if (instance.label.isNullOrEmpty()) time else time + "  " + instance.label
        view.visibility = View.VISIBLE
    }

    fun hide() {
        view?.visibility = View.GONE
    }

    fun dispose() {
        val view = view ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        this.view = null
    }

    private fun createView(): TextView {
        val view = TextView(activity)
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(0xCC000000.toInt())
        view.textSize = 32f
        view.gravity = Gravity.CENTER
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view, params)
        return view
    }
}
