/*
 * Common base for list row holders: the binding, selection and drag state that ItemAdapter and
 * SwipeCallback read through it.
 */
package app.banner.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseItemViewHolder<T : ListItem>(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    /**
     * SwipeCallback reads this flag to allow left and right swipes.
     */
    @JvmField
    var isDraggable: Boolean = false
    @JvmField
    var isFixed: Boolean = false

    abstract fun bind(position: Int, item: T)
    abstract fun isSelected(): Boolean
    abstract fun setSelected(value: Boolean)

    /**
     * Сигнализирует о том, что этот элемент станет 'перемещаемым'.
     */
    abstract fun setDragging(value: Boolean)

}
