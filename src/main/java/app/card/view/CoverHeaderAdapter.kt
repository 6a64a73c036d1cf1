/*
 * Supplies a one-item RecyclerView list whose single card view and holder are inflated once and
 * then reused. The header content is inflated into that card on the first bind only. refresh()
 * clears the flag and rebinds item 0 so the header is rebuilt.
 */
package app.card.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import ui.ViewUtils

class CoverHeaderAdapter(private val viewHolderCallback: CoverHeaderHolder.HeaderViewCallback) :
    RecyclerView.Adapter<CoverHeaderHolder>() {
    private var cachedHolder: CoverHeaderHolder? = null
    private var cardView: View? = null
    private var headerBound = false

    override fun onBindViewHolder(holder: CoverHeaderHolder, position: Int) {
        // Later binds, such as after scrolling, keep the existing header; only refresh() allows
        // the header to be inflated again.
        if (headerBound) return
        headerBound = true
        holder.inflateHeader()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverHeaderHolder {
        // the single card view and its holder are created once and reused
        if (cardView == null) {
            val layoutId = R.layout.cover_header_card
            cardView = ViewUtils.getInflater(parent).inflate(layoutId, parent, false)
            cachedHolder = CoverHeaderHolder(checkNotNull(cardView), viewHolderCallback).also { it.setIsRecyclable(false) }
        }
        return cachedHolder ?: throw IllegalStateException("Required value was null.")
    }

    override fun getItemCount() = 1

    override fun getItemId(position: Int) = position.toLong()

    override fun onViewRecycled(holder: CoverHeaderHolder) {
        // Dropping the callback keeps a recycled holder from reporting header views to
        // viewHolderCallback afterwards.
        holder.callback = null
        super.onViewRecycled(holder)
    }

    fun refresh() {
        headerBound = false
        notifyItemChanged(0)
    }
}
