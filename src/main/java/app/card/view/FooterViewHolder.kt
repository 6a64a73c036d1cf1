package app.card.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of a row below a card's content; bind fills it from its adapter's state.
 */
abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}
