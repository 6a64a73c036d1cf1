/*
 * Compares two snapshots of a category's items for DiffUtil. Items match by landscape id and
 * category, and contents match by equality.
 */
package app.recycler

import androidx.recyclerview.widget.DiffUtil
import app.organizer.CategoryViewItem

class ItemDiffCallback(
    private val oldData: CategoryViewItem,
    private val newData: CategoryViewItem
) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // A change in showThumbnails makes every pair differ, so every row is treated as replaced.
        if (oldData.showThumbnails != newData.showThumbnails) return false
        val landscape1 = oldData.items[oldItemPosition]
        val landscape2 = newData.items[newItemPosition]
        if (landscape1.landscapeId != landscape2.landscapeId) return false
        if (landscape1.category != landscape2.category) return false
        return true
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldData.showThumbnails != newData.showThumbnails) return false
        val item1 = oldData.items[oldItemPosition]
        val item2 = newData.items[newItemPosition]
        // Uses the item's equals, which can report a change even when the id and category match.
        return item1 == item2
    }

    override fun getOldListSize(): Int {
        return oldData.items.size
    }

    override fun getNewListSize(): Int {
        return newData.items.size
    }

}
