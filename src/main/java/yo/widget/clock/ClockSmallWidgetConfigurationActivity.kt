package yo.widget.clock

import app.widgetconfig.WidgetConfigurationActivity

/**
 * Configures a new or existing small clock widget.
 */
class ClockSmallWidgetConfigurationActivity : WidgetConfigurationActivity(6)
