package app.control

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.organizer.CategoryViewItem
import app.organizer.CurrentLandscapeState
import app.organizer.LandscapeViewItem

/**
 * Row of a locked category: its content stays hidden until the category is unlocked.
 */
class CategoryStubViewHolder(itemView: View, thumbnailSize: Int) : BaseCategoryViewHolder(itemView) {
    override fun getViewType(): Int = 4

    override fun bind(position: Int, categoryViewItem: CategoryViewItem) {
    }

    companion object {
        /**
         * A square placeholder cell of the given size, shown in place of a landscape thumbnail.
         */
        fun createItemView(thumbnailSize: Int, parent: ViewGroup): View {
            val view = View(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(thumbnailSize, thumbnailSize)
            view.setBackgroundResource(R.drawable.placeholder)
            return view
        }
    }
}

/**
 * Placeholder cell of a landscape that is not loaded yet; its bind is reported as a landscape
 * cell's is (onSelect), which has the stub loaded, and a tap goes to the thumbnail listener.
 */
class ItemStubViewHolder(itemView: View, private val listener: ThumbnailListener) : ItemViewHolder(itemView) {
    override fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeViewItem) {
        listener.onSelect(item)
        itemView.setOnClickListener { listener.onTap(position, item) }
    }
}

/**
 * The current landscape's row; its content is the current landscape section that the organizer
 * shows above the categories.
 */
class CurrentLandscapeViewHolder(itemView: View, private val clickListener: View.OnClickListener?) : OrganizerViewHolder(itemView) {
    override fun getViewType(): Int = 8

    fun bind(state: CurrentLandscapeState?) {
        itemView.setOnClickListener(clickListener)
    }
}
