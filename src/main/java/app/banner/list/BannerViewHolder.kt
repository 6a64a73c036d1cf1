/*
 * Shows a native banner in a list row by handing its ad id and row view to the banner controller,
 * and later stops that banner by the same id.
 */
package app.banner.list

import android.view.View
import app.ads.NativeBannerController
import app.prompt.Log2

class BannerViewHolder(
    itemView: View,
    private val bannerController: NativeBannerController
) : BaseItemViewHolder<ListItem>(itemView) {


    init {
        isFixed = true
    }

    /**
     * Set only by bindBanner, so calling stop before any bind throws.
     */
    private lateinit var bannerAdId: String
    private var selected: Boolean = false

    override fun bind(position: Int, item: ListItem) {
        bindBanner(position, item as BannerItem)
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun setSelected(value: Boolean) {
        this.selected = value;
    }

    override fun setDragging(value: Boolean) {
        // SwipeCallback gives banners no movement flags, since isSelected and isDraggable stay
        // false here.
        throw IllegalStateException("Not available")
    }

    fun bindBanner(position: Int, item: BannerItem) {
        bannerAdId = checkNotNull(item.bannerAdId)
        bannerController.bindView(bannerAdId, this.itemView)
    }

    fun stop() {
        log("stop")
        this.bannerController.stop(bannerAdId)
    }

    private fun log(message: String) {
        if (logEnabled) Log2.e("BannerItemViewHolder", "$this : $message")
    }

    companion object {
        /**
         * Shared by all instances, so it turns logging on or off for every banner holder at once.
         */
        private var logEnabled = true
    }
}
