package yo.widget.inspector

import app.widgetconfig.WidgetConfigurationActivity

/**
 * Configures a new or existing inspector widget.
 */
class InspectorWidgetConfigurationActivity : WidgetConfigurationActivity(4)
