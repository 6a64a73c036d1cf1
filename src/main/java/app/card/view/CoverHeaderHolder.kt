/*
 * Fills a card view with a portrait or landscape header layout and reports the result through an
 * optional callback. inflateHeader() empties the card first, so repeated calls replace the header
 * instead of stacking copies. Tablets and large tablets always get the portrait layout; other
 * devices follow the current orientation.
 */
package app.card.view

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.prompt.SystemContext
import settings.AppSettings
import ui.ViewUtils

class CoverHeaderHolder(itemView: View, var callback: HeaderViewCallback?) : RecyclerView.ViewHolder(itemView) {
    private val context: Context = SystemContext.getInstance().context

    fun inflateHeader() {
        (itemView as ViewGroup).removeAllViews()
        val layoutId = when {
            isPortraitLayout() -> R.layout.cover_header_portrait
            else -> R.layout.cover_header_landscape
        }
        ViewUtils.getInflater(itemView as ViewGroup)
            .inflate(layoutId, itemView as ViewGroup, true).also {
                callback?.onHeaderInflated(it)
            }
    }

    interface HeaderViewCallback {
        fun onHeaderInflated(view: View)
    }

    private fun isPortraitLayout(): Boolean = AppSettings.DeviceType.isTablet() ||
            AppSettings.DeviceType.isLargeTablet() ||
            context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}
