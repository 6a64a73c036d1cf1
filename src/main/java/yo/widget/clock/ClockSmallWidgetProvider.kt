package yo.widget.clock

import app.widgetconfig.WidgetProvider

/**
 * The small clock widget; its id indexes WidgetProvider.providerNames.
 */
class ClockSmallWidgetProvider : WidgetProvider(6)
