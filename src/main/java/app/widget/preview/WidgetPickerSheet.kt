/*
 * Bottom sheet that lists the available widgets with live previews. onCreateDialog opens the sheet
 * fully expanded, capped at half the screen height on tablets. onViewCreated fills a vertical
 * RecyclerView from buildWidgetList and gives the adapter a click handler. That handler dismisses
 * the sheet and then passes the chosen WidgetInfo to onWidgetSelected. The callback is cleared in
 * onDestroy, so callers set it again after the fragment is recreated.
 */
package app.widget.preview

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.debug2.Localizer
import settings.AppSettings
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import yo.app.R
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

/**
 * Bottom sheet listing the available widgets. Picking one dismisses the sheet
 * and reports the choice through [onWidgetSelected].
 */
class WidgetPickerSheet : BottomSheetDialogFragment() {
    /**
     * Set by the host after creating the sheet. It is invoked at most once per click, after
     * dismiss().
     */
    var onWidgetSelected: ((WidgetInfo) -> Unit)? = null

    /**
     * Looked up on every access. requireView throws outside the window between onCreateView and
     * onDestroyView.
     */
    private val listView: RecyclerView get() = requireView().findViewById(R.id.list)

    private val titleView: TextView get() = requireView().findViewById(R.id.title)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Dialogs that are not bottom sheets are returned untouched.
        if (dialog !is BottomSheetDialog) return dialog
        if (AppSettings.DeviceType.isTablet()) {
            // For example, a 2000-pixel-tall tablet screen limits the sheet to 1000 pixels.
            dialog.behavior.maxHeight  =
                resources.displayMetrics.heightPixels/2
        }
        // Together with skipCollapsed, this makes the sheet open at full height and close without
        // stopping at a collapsed state.
        dialog.behavior.skipCollapsed = true
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return layoutInflater.inflate(R.layout.widget_preview_list_container, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the host's lambda, so the destroyed fragment does not keep the host reachable.
        onWidgetSelected = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        // The listener is set inside also(), before RecyclerView creates any holder. This matters
        // because the adapter copies it into each holder only when the holder is created.
        listView.adapter = WidgetPreviewAdapter(buildWidgetList()).also { adapter ->
            adapter.itemClickListener = { widget ->
                dismiss()
                onWidgetSelected?.invoke(widget)
            }
        }
        // Titles are translated on each view creation, so they follow the current locale.
        titleView.text = Localizer.translate("Widgets")
    }

    companion object {
        /**
         * Builds a new list of six entries on each call. The order here is the order shown in the
         * sheet.
         */
        fun buildWidgetList(): List<WidgetInfo> {
            val list = mutableListOf<WidgetInfo>()

            list.add(WidgetInfo(R.drawable.nano_widget_preview,
                Localizer.translate("Small"),
                NanoWidgetProvider::class.java,
                NanoWidgetConfigurationActivity::class.java,
                R.layout.nano_widget_preview))

            list.add(
                WidgetInfo(R.drawable.mini_widget_preview,
                Localizer.translate("Medium"),
                MiniWidgetProvider::class.java,
                MiniWidgetConfigurationActivity::class.java,
                R.layout.mini_widget_preview))

            list.add(WidgetInfo(R.drawable.forecast_widget_preview,
                Localizer.translate("Forecast"),
                ForecastWidgetProvider::class.java,
                ForecastWidgetConfigurationActivity::class.java,
                R.layout.forecast_widget_preview))

            list.add(WidgetInfo(R.drawable.inspector_widget_preview,
                Localizer.translate("Inspector"),
                InspectorWidgetProvider::class.java,
                InspectorWidgetConfigurationActivity::class.java,
                R.layout.inspector_widget_preview))

            list.add(WidgetInfo(R.drawable.clock_widget_preview,
                Localizer.translate("Clock"),
                ClockWidgetProvider::class.java,
                ClockWidgetConfigurationActivity::class.java,
                R.layout.clock_widget_preview))

            list.add(WidgetInfo(R.drawable.clock_small_widget_preview,
                Localizer.translate("Small clock"),
                ClockSmallWidgetProvider::class.java,
                ClockSmallWidgetConfigurationActivity::class.java,
                R.layout.clock_small_widget_preview))

            return list
        }
    }
}
