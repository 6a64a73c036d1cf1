/*
 * Describes one pickable widget: its preview drawable, localized title, provider and configuration
 * classes, and the layout inflated as its live preview.
 */
package app.widget.preview

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes

class WidgetInfo(@DrawableRes var previewDrawable: Int,
    /**
     * Localized
     */
    var title: String,
    var providerClass: Class<*>,
    var activityClass: Class<*>,
    @LayoutRes val layoutRes: Int) {
    override fun toString(): String {
        // Adds the provider class to the default identity string.
        return super.toString() + ": p=" + providerClass
    }
}
