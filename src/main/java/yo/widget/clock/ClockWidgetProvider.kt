package yo.widget.clock

import app.widgetconfig.WidgetProvider

/**
 * The clock widget; its id indexes WidgetProvider.providerNames.
 */
class ClockWidgetProvider : WidgetProvider(5)
