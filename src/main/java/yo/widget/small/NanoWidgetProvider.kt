package yo.widget.small

import app.widgetconfig.WidgetProvider

/**
 * The nano widget; its id indexes WidgetProvider.providerNames.
 */
class NanoWidgetProvider : WidgetProvider(2)
