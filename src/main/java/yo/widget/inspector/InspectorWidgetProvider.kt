package yo.widget.inspector

import app.widgetconfig.WidgetProvider

/**
 * The inspector widget; its id indexes WidgetProvider.providerNames.
 */
class InspectorWidgetProvider : WidgetProvider(4)
