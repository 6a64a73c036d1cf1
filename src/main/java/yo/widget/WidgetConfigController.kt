/*
 * Builds the controls for the look shared by all widgets in code and applies each change to the
 * host model's widget config. load adds three switches and an opacity slider to
 * R.id.fragment_container. Every change goes through onChanged, which marks and flushes the
 * config, invalidates YoModel.options and schedules one delayed refresh on the main thread. pause
 * runs that refresh at once, and release cancels it and takes the views off the screen.
 */
package yo.widget

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import app.debug2.Localizer
import app.host2.HostApp
import app.widgetconfig.WidgetOptions
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The widgets' look in the app's settings: bold font, rounded corners, the buttons and the
 * background's opacity, shared by all widgets. Each change is stored at once; the widgets are
 * redrawn a moment later through [refreshDelayListener].
 */
class WidgetConfigController(private val activity: Activity) {
    /**
     * Runs REFRESH_DELAY_MS after the last change, or at once from pause; while it is null,
     * changes are stored but nothing is redrawn.
     */
    @JvmField
    var refreshDelayListener: Runnable? = null

    private var configurable = false
    private var pinRequested = false
    private var layoutType = 0
    private var defaultLocationId = 0
    private var options = WidgetOptions()
    /**
     * Bound to the main looper, so the refresh always runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = Runnable { refreshDelayListener?.run() }
    private var container: ViewGroup? = null

    fun setConfigurable(value: Boolean) {
        configurable = value
    }

    fun setPinRequested(value: Boolean) {
        pinRequested = value
    }

    fun setLayoutType(value: Int) {
        layoutType = value
    }

    fun setDefaultLocationId(value: Int) {
        defaultLocationId = value
    }

    fun setOptions(value: WidgetOptions) {
        options = value
    }

    fun load() {
        val config = HostApp.getInstance().model.widget
        val parent = activity.findViewById<ViewGroup>(R.id.fragment_container)
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.addView(switch("Bold font", config.boldFont) { config.boldFont = it })
        box.addView(switch("Rounded corners", config.roundedCorners) { config.roundedCorners = it })
        box.addView(switch("Show buttons", config.showControls) { config.showControls = it })
        val alphaLabel = TextView(activity)
        alphaLabel.text = Localizer.translate("Background")
        box.addView(alphaLabel)
        val alpha = SeekBar(activity)
        alpha.max = 100
        // The stored opacity, 0 to 1, is shown as 0 to 100; toInt truncates, so 0.755 shows as 75.
        alpha.progress = (config.getBackgroundAlpha() * 100).toInt()
        alpha.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Skips changes not made by the user, so progress set from code stores nothing.
                if (!fromUser) return
                // Progress 40, for example, stores 0.4.
                config.setBackgroundAlpha(progress / 100f)
                onChanged(config)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        box.addView(alpha)
        parent.addView(box)
        container = box
    }

    private fun switch(title: String, value: Boolean, apply: (Boolean) -> Unit): Switch {
        val config = HostApp.getInstance().model.widget
        val view = Switch(activity)
        view.text = Localizer.translate(title)
        view.isChecked = value
        // The listener is attached after isChecked is set, so the initial value does not trigger
        // onChanged.
        view.setOnCheckedChangeListener { _: CompoundButton, checked: Boolean ->
            apply(checked)
            onChanged(config)
        }
        return view
    }

    private fun onChanged(config: WidgetConfig) {
        config.markChanged()
        config.flushChanges()
        YoModel.options.invalidate()
        // Removing the pending refresh before posting a new one debounces changes: changes at 0 ms
        // and 300 ms give a single refresh at 800 ms.
        handler.removeCallbacks(refresh)
        handler.postDelayed(refresh, REFRESH_DELAY_MS)
    }

    fun pause() {
        handler.removeCallbacks(refresh)
        // Runs the refresh now rather than after the delay, so a change made just before pausing
        // still reaches the widgets.
        refreshDelayListener?.run()
    }

    fun release() {
        handler.removeCallbacks(refresh)
        // A second release, or a release before load, stops here after cancelling the refresh.
        val box = container ?: return
        (box.parent as ViewGroup?)?.removeView(box)
        container = null
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int) {
    }

    fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    companion object {
        private const val REFRESH_DELAY_MS = 500L
    }
}
