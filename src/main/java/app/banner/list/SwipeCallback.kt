/*
 * Drives ItemTouchHelper for the list: per-holder flags decide which rows can drag or swipe, and
 * moves and swipes are reported by layout position to the listeners set here. A row's raise
 * follows the gesture. Long-press drag is turned off, so a drag starts only when code requests it.
 */
package app.banner.list

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * getMovementFlags is overridden, so these default directions do not decide the flags.
 */
class SwipeCallback :
    ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN,
        ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
    ) {
    private var onMoveCallback: ((Int, Int) -> Unit)? = null
    private var onClearCallback: (() -> Unit)? = null
    private var onSwipeCallback: ((Int) -> Unit)? = null

    override fun isLongPressDragEnabled(): Boolean {
        return false;
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipeCallback?.invoke((viewHolder.layoutPosition))
    }
    fun setOnMoveListener(onSwitch: ((Int, Int) -> Unit)?) {
        onMoveCallback = onSwitch
    }

    fun setOnSwipeListener(onSwitch: ((Int) -> Unit)?) {
        onSwipeCallback = onSwitch
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is BaseItemViewHolder<*>) {
            // Resets the raise before the helper clears the view, then calls the clear listener.
            viewHolder.setDragging(false)
        }
        super.clearView(recyclerView, viewHolder)
        onClearCallback?.invoke()
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder
    ): Int {
        var dragFlags = 0
        if (viewHolder is BaseItemViewHolder<*>) {
            // A selected holder may drag up and down, and an isDraggable one may swipe left and
            // right; a holder that is selected but not isDraggable can only drag.
            val selected = viewHolder.isSelected()
            if (selected) {
                dragFlags = dragFlags or makeFlag(
                    ItemTouchHelper.ACTION_STATE_DRAG,
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN
                )
            }
            if (viewHolder.isDraggable) {
                dragFlags = dragFlags or makeFlag(
                    ItemTouchHelper.ACTION_STATE_SWIPE,
                    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                )
            }
        }
        return dragFlags
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        (viewHolder as BaseItemViewHolder<*>).setDragging(isCurrentlyActive)
        // The raise follows isCurrentlyActive on every frame, so it drops as soon as the finger
        // lifts, even while the row animates back.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Targets that are not a BaseItemViewHolder skip this check, so a row can be moved onto
        // them.
        if (target is BaseItemViewHolder<*> && !target.isSelected()) {
            // prohibit moving onto this item
            return false
        }
        val sourcePosition = viewHolder.layoutPosition
        val targetPosition = target.layoutPosition
        // This method moves no data itself; it only reports both positions and returns true.
        onMoveCallback?.invoke(sourcePosition, targetPosition)
        return true
    }
}
