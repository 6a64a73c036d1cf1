/*
 * Receives the updates of a load-more request for the comment item at a fixed adapter position and
 * refreshes that row. State 1 shows a spinner; any other state ends loading, then the item at that
 * position is replaced, or removed if it carries a deletion.
 */
package app.comments

import common.Resource
import comments2.Comment
import app.panel.CommentItem
import app.prompt.Log2

internal class LoadMoreCallback(
    private val item: CommentItem, private val fragment: CommentsFragment,
    private val position: Int
) : (Resource<List<Comment>>) -> Unit {

    fun onResourceLoaded(resource: Resource<List<Comment>>) {
        Log2.log("CommentsFragment", "onLoadMore: $resource")
        when (resource.state) {
            // still loading
            1 -> {
                item.setLoading(true)
                fragment.commentsAdapter.notifyItemChanged(position)
            }
            else -> {
                item.setLoading(false)
                fragment.commentsAdapter.notifyItemChanged(position)
                // The item is read again from the adapter rather than taken from the constructor.
                val item2 =
                    fragment.commentsAdapter.getItem(position) as CommentItem
                if (item2.deletion == null) {
                    fragment.replaceItem(item2)
                } else {
                    fragment.removeItemFor(item2)
                }
            }
        }
    }

    override fun invoke(resource: Resource<List<Comment>>) {
        onResourceLoaded(resource)
    }

}
