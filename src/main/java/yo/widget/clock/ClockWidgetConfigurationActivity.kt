package yo.widget.clock

import app.widgetconfig.WidgetConfigurationActivity

/**
 * Configures a new or existing clock widget.
 */
class ClockWidgetConfigurationActivity : WidgetConfigurationActivity(5)
