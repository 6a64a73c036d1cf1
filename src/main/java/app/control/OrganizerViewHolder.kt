package app.control

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem

/**
 * A row of the landscape organizer's category list; the view type says which kind of row.
 */
abstract class OrganizerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun getViewType(): Int
}

/**
 * A category row that binds from its category item.
 */
abstract class BaseCategoryViewHolder(itemView: View) : OrganizerViewHolder(itemView) {
    abstract fun bind(position: Int, categoryViewItem: CategoryViewItem)
}

/**
 * A landscape cell in a category's horizontal list.
 */
abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeViewItem)
}
