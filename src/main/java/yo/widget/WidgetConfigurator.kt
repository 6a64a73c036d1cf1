package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import app.core.Action2
import app.host2.HostApp
import app.widgetconfig.WidgetOptions

/**
 * Finishes the configuration of a widget: the widget keeps the location it has ("#home" for a new
 * one) and the given options, the widget host creates or updates its controller, and the activity
 * returns RESULT_OK to the launcher.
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
        HostApp.getInstance().loadModel(Action2 { finishConfiguration() })
    }

    private fun finishConfiguration() {
        if (released) return
        val config = HostApp.getInstance().model.widget
        val locationId = config.getWidget(appWidgetId)?.locationId ?: "#home"
        HostApp.getInstance().getShortcuts().onWidgetConfigFinish2(widgetType, appWidgetId, locationId, false)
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
