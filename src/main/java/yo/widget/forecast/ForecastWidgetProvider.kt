package yo.widget.forecast

import app.widgetconfig.WidgetProvider

/**
 * The forecast widget; its id indexes WidgetProvider.providerNames.
 */
class ForecastWidgetProvider : WidgetProvider(3)
