package searchitems

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag (up and down) moves a row of the location search list, a swipe (either side) deletes it;
 * both are handed to the functions set here.
 */
class LocationItemTouchCallback : ItemTouchHelper.Callback() {
    private var onMove: ((Int, Int) -> Unit)? = null
    private var onSwipe: ((Int) -> Unit)? = null

    fun setOnMove(f: (indexFrom: Int, indexTo: Int) -> Unit) {
        onMove = f
    }

    fun setOnSwipe(f: (position: Int) -> Unit) {
        onSwipe = f
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        onMove?.invoke(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipe?.invoke(viewHolder.adapterPosition)
    }
}
