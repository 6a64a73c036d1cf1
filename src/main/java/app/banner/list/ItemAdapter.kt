/*
 * Adapts the provider's items to rows: content items become ContentViewHolders in one of three
 * view types, and banner items become BannerViewHolders. Bound banner holders are kept by position
 * so clearBanners can stop each one. Each content holder gets onHolderBound as its press listener
 * at bind time.
 */
package app.banner.list

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads.NativeBannerController
import app.content.ContentItem
import app.res.LayoutIds

class ItemAdapter(
    private val callbacks: ItemActions,
    private val bannerController: NativeBannerController,
    private val itemProvider: ItemProvider
) : RecyclerView.Adapter<BaseItemViewHolder<in ListItem>>() {

    /**
     * Keyed by adapter position; a later bind at the same position replaces the earlier entry.
     */
    private val bannerHolders: SparseArray<BannerViewHolder> = SparseArray()

    private fun forEachBanner(action: (BannerViewHolder) -> Unit) {
        for (i in 0 until bannerHolders.size()) {
            val key = bannerHolders.keyAt(i)
            bannerHolders[key]?.let { action(it) }
        }
    }

    override fun getItemCount(): Int {
        // Reads items() on every call instead of caching the list.
        return itemProvider.items().size
    }

    override fun getItemViewType(position: Int): Int {
        val item = itemProvider.items()[position]
        return if (item is ContentItem) {
                // fixed wins over isExpanded: fixed gives 0, otherwise expanded gives 2, otherwise
                // 1; banners give 3 and any other item type throws.
                if (item.fixed) 0 else if (item.isExpanded) 2 else 1
            } else if (item is BannerItem) {
                3
            }
            else {
            throw IllegalArgumentException("Unknown item type $item")
        }
    }

    fun clearBanners() {
        // Stops each tracked banner by the id from its last bind, then forgets them all.
        this.forEachBanner { banner -> banner.stop() }
        this.bannerHolders.clear()
    }

    override fun onBindViewHolder(
        viewHolder: BaseItemViewHolder<in ListItem>,
        position: Int
    ) {
        if (viewHolder is ContentViewHolder) {
            // Set on each bind, so a changed onHolderBound reaches a holder only when that holder
            // is bound again.
            viewHolder.pressListener = onHolderBound
            val item = itemProvider.items()[position]
            // The item's values override the draggable and selected values the holder got when it
            // was created.
            viewHolder.setSelected(item.selected)
            viewHolder.isDraggable = item.draggable
        }
        viewHolder.bind(position, itemProvider.items()[position])
        if (viewHolder is BannerViewHolder) {
            bannerHolders.put(position, viewHolder)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder<ListItem> {
        val context = parent.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val vh: BaseItemViewHolder<ListItem>
        if (viewType == 3) {
            val itemView = inflater.inflate(LayoutIds.banner, parent, false)
            vh = BannerViewHolder(itemView, bannerController)
        }
        else {
            // Type 0 uses the compact layout; only type 1 starts draggable and selected, while
            // type 2 uses the full layout with both false.
            val compact = viewType == 0
            val draggable = viewType == 1
            val selected = viewType == 1
            val itemView = inflater.inflate(if (compact) LayoutIds.contentItemCompact else LayoutIds.contentItem, parent, false)
            vh = ContentViewHolder(itemView, callbacks, draggable, selected)
        }
        return vh
    }

    @JvmField
    var onHolderBound: ((BaseItemViewHolder<in ListItem>) -> Unit)? = null

    companion object

}
