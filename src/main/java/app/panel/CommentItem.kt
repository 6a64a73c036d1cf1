package app.panel

import android.view.View
import android.widget.TextView
import app.R
import app.comments.CommentNode
import comments2.Comment
import groups.AdapterItem

/**
 * One comment's row: its author and text, indented by its depth. Binding reports the row as shown
 * (onItemShown) and a click opens its menu (onShowMenu). A comment with replies shown has its
 * own group.
 */
class CommentItem(
    val rootComment: Comment?,
    val comment: Comment,
    val depth: Int,
    val listener: PanelCallback,
    val parentNode: CommentNode? = null,
) : AdapterItem {
    var group: CommentNode? = null
    var moreShown = false
    var deletion: Comment? = null
    private var loading = false
    override var onChange: (() -> Unit)? = null
    override val itemCount: Int get() = 1

    override fun getItem(position: Int): AdapterItem = this

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun bind(view: View, position: Int) {
        view.findViewById<TextView>(R.id.title).text = comment.author.name
        view.findViewById<TextView>(R.id.text).text = if (loading) "…" else comment.text
        val indent = (view.resources.displayMetrics.density * 16 * (depth - 1)).toInt()
        view.setPaddingRelative(indent, view.paddingTop, view.paddingEnd, view.paddingBottom)
        view.setOnClickListener { listener.onShowMenu(it, position, comment) }
        listener.onItemShown(position, this)
    }
}
