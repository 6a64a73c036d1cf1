/*
 * Builds and binds landscape card views for one category row. Binding fills the card from a
 * LandscapeCardItem and asks the shared listener for a thumbnail only when the category shows
 * thumbnails and the URL is non-empty. Clicks go to the same listener with the item's position.
 */
package tv.organizer

import android.text.TextUtils
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import app.control.ThumbnailListener
import yo.tv.landscapes.view.LandscapeCardView

class LandscapeCardPresenter(private val actionListener: ThumbnailListener) : Presenter() {
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        val data = checkNotNull(item)
        val holder = checkNotNull(viewHolder)
        val cardItem = data as LandscapeCardItem
        val card = holder.view as LandscapeCardView
        card.bind(cardItem)
        val thumbUrl = cardItem.landscape.thumbnailUrl
        if (cardItem.category.showThumbnails && !TextUtils.isEmpty(thumbUrl)) {
            actionListener.loadThumbnail(cardItem.position, cardItem.landscape, card.image)
        }
        // The click listener is replaced on every bind, so a recycled card reports the item it now
        // shows.
        holder.view.setOnClickListener {
            actionListener.onTap(cardItem.position, cardItem.landscape)
        }
    }

    override fun onCreateViewHolder(group: ViewGroup?): Presenter.ViewHolder {
        val context = checkNotNull(group?.context)
        val card = LandscapeCardView(context)
        return Presenter.ViewHolder(card)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
    }

}
