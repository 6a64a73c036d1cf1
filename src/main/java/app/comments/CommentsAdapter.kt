/*
 * Keeps an ordered list of groups and shows them end to end as one list, finding a row by walking
 * the groups and subtracting each group's itemCount. Adding a group points its onChange at
 * notifyDataSetChanged, so any change inside the group redraws the whole list. Removing the group
 * or clearing the list unhooks it. Every row must be a CommentItem, which supplies the row's id
 * and binds its view.
 */
package app.comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.panel.CommentItem
import groups.AdapterItem

/**
 * The comments list's adapter: top-level groups of comment rows, flattened into the list's rows.
 */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.Holder>() {
    private val groups = ArrayList<AdapterItem>()

    val groupCount: Int get() = groups.size

    override fun getItemCount(): Int = groups.sumOf { it.itemCount }

    /**
     * For example, with groups of 2 and 3 rows, position 3 passes the first group (rest becomes 1)
     * and returns row 1 of the second. Positions past the end throw.
     */
    fun getItem(position: Int): AdapterItem {
        var rest = position
        for (group in groups) {
            if (rest < group.itemCount) return group.getItem(rest)
            rest -= group.itemCount
        }
        throw IndexOutOfBoundsException("No row $position of $itemCount")
    }

    /**
     * Uses the same walk as getItem but returns the group that holds the row.
     */
    fun getGroupAtAdapterPosition(position: Int): AdapterItem {
        var rest = position
        for (group in groups) {
            if (rest < group.itemCount) return group
            rest -= group.itemCount
        }
        throw IndexOutOfBoundsException("No row $position of $itemCount")
    }

    fun add(group: AdapterItem) {
        add(groups.size, group)
    }

    fun add(index: Int, group: AdapterItem) {
        groups.add(index, group)
        group.onChange = ::notifyDataSetChanged
        notifyDataSetChanged()
    }

    fun removeGroup(group: AdapterItem) {
        if (groups.remove(group)) {
            // Only a group that was in the list is unhooked and redrawn.
            group.onChange = null
            notifyDataSetChanged()
        }
    }

    fun clear() {
        groups.forEach { it.onChange = null }
        groups.clear()
        notifyDataSetChanged()
    }

    /**
     * A row keeps its comment's id in the card's shared-id list: the id's hash, above the header's
     * 0 and the footer's negative ids.
     */
    override fun getItemId(position: Int): Long =
        ((getItem(position) as CommentItem).comment.id.hashCode().toLong() and 0xFFFFFFFFL) + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        (getItem(position) as CommentItem).bind(holder.itemView, position)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
