package app.widget.preview

import android.app.Activity
import app.host2.HostApp

/**
 * Brings the home-screen widgets up to date with the settings being edited.
 */
class WidgetSettingsRefresher(private val activity: Activity) {
    fun refresh() {
        HostApp.getInstance().getWidgetHost().updateAll()
    }

    fun release() {
    }
}
