package yo.widget.forecast

import app.widgetconfig.WidgetConfigurationActivity

/**
 * Configures a new or existing forecast widget.
 */
class ForecastWidgetConfigurationActivity : WidgetConfigurationActivity(3)
