package callbacks

/**
 * What the widget settings screen is told about its widget: the widget is ready for a location,
 * and an activity the widget started has returned.
 */
interface WidgetCallbacks {
    fun onWidgetReady(locationId: Int)

    fun onWidgetResult(requestCode: Int, resultCode: Int)
}
