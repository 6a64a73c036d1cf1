package app.host2

/**
 * Brings the home-screen widgets up to date after the options were saved.
 */
class WidgetUpdater {
    fun refresh() {
        HostApp.getInstance().getWidgetHost().updateAll()
    }
}
