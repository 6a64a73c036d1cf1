package yo.widget.small

import app.widgetconfig.WidgetConfigurationActivity

/**
 * Configures a new or existing nano widget.
 */
class NanoWidgetConfigurationActivity : WidgetConfigurationActivity(2)
