/*
 * Holds count blank rows of fixed height, and setCount redraws the whole set only when the count
 * changes.
 */
package app.card.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R

/**
 * Empty rows of comments_placeholder_height that keep a list long enough to scroll to content
 * that has not arrived yet.
 */
class PlaceholderAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    private var count = 0

    fun setCount(count: Int) {
        if (this.count == count) return
        this.count = count
        // Any change rebuilds every row, since the rows carry no data of their own.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = count

    /**
     * Ids count down from -100: row 0 gets -100 and row 3 gets -103. This keeps them below the
     * footer's -2 and the header's 0.
     */
    override fun getItemId(position: Int): Long = FIRST_ID - position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        val view = View(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            parent.resources.getDimensionPixelSize(R.dimen.comments_placeholder_height)
        )
        return PlaceholderViewHolder(view)
    }

    override fun onBindViewHolder(holder: FooterViewHolder, position: Int) {
        holder.bind()
    }

    companion object {
        private const val FIRST_ID = -100L
    }
}
