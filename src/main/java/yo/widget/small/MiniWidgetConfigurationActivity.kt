package yo.widget.small

import app.widgetconfig.WidgetConfigurationActivity

/**
 * Configures a new or existing mini widget.
 */
class MiniWidgetConfigurationActivity : WidgetConfigurationActivity(1)
