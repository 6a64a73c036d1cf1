package yo.widget.small

import app.widgetconfig.WidgetProvider

/**
 * The mini widget; its id indexes WidgetProvider.providerNames.
 */
class MiniWidgetProvider : WidgetProvider(1)
