package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import app.core.Action2
import app.debug2.Localizer
import app.host2.HostApp
import app.widgetconfig.WidgetOptions
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The configuration of a widget: its list of locations and OK button stand in the screen's frame;
 * once the host's model is loaded, the list shows the home and each of the user's locations, the
 * widget's own checked ("#home" for a new one). OK gives the widget the checked location and the
 * given options, the widget host creates or updates its controller, and the activity returns
 * RESULT_OK to the launcher.
 */
class WidgetConfigurator(private val activity: Activity) {
    private var newWidget = true
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private var options = WidgetOptions()
    private var widgetType = 0
    private var released = false

    fun setNewWidget(value: Boolean) {
        newWidget = value
    }

    fun setAppWidgetId(value: Int) {
        appWidgetId = value
    }

    fun setOptions(value: WidgetOptions) {
        options = value
    }

    fun setWidgetType(value: Int) {
        widgetType = value
    }

    fun start() {
        LayoutInflater.from(activity).inflate(R.layout.widget_location_list, activity.findViewById<ViewGroup>(R.id.fragment_container), true)
        HostApp.getInstance().loadModel(Action2 { showLocations() })
    }

    /**
     * The home, then the user's locations whose info is known.
     */
    private fun showLocations() {
        if (released) return
        val locationManager = HostApp.getInstance().model.locationManager
        val ids = listOf("#home") + locationManager.recentLocations.filter { LocationInfoCollection.getOrNull(it) != null }
        val names = ids.map { id ->
            val name = LocationInfoCollection.getOrNull(locationManager.resolveId(id))?.getName()
            if (id == "#home") listOfNotNull(Localizer.translate("Home"), name).joinToString(", ") else name
        }
        val list = activity.findViewById<ListView>(R.id.location_list)
        list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, names)
        val current = HostApp.getInstance().model.widget.getWidget(appWidgetId)?.locationId ?: "#home"
        list.setItemChecked(ids.indexOf(current).coerceAtLeast(0), true)
        activity.findViewById<Button>(R.id.ok_button).setOnClickListener { finishConfiguration(ids[list.checkedItemPosition]) }
    }

    private fun finishConfiguration(locationId: String) {
        if (released) return
        val config = HostApp.getInstance().model.widget
        HostApp.getInstance().getWidgetHost().onWidgetConfigFinish(widgetType, appWidgetId, locationId, false)
        val settings = config.getWidget(appWidgetId)?.getSettings()
        if (settings != null) {
            settings.timeEnabled = options.timeEnabled
            settings.dateEnabled = options.dateEnabled
            settings.extraEnabled = options.extraEnabled
            config.markChanged()
            config.flushChanges()
        }
        val result = Intent()
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }

    fun release() {
        released = true
    }

    fun onSizeChanged(width: Int, height: Int) {
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    fun onStopped() {
    }
}
