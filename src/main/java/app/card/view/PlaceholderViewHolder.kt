package app.card.view

import android.view.View

/**
 * Footer holder for a placeholder row; bind has nothing to fill.
 */
class PlaceholderViewHolder(itemView: View) : FooterViewHolder(itemView) {
    override fun bind() {
        // nothing just holder for placeholder
    }
}
