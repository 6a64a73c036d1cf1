/*
 * Holds a category row of view type 6 whose bind and release leave the view as it is.
 */
package app.control

import android.view.View
import app.ads.NativeBannerController
import app.organizer.CategoryViewItem

class BannerViewHolder(itemView: View, bannerController: NativeBannerController) :
    BaseCategoryViewHolder(itemView) {

    override fun bind(position: Int, categoryViewItem: CategoryViewItem) {
    }

    override fun getViewType(): Int {
        return 6
    }

    fun release() {

    }
}
