/*
 * Builds a comment tree three levels deep, wraps each top-level comment in a CommentItem and a
 * CommentNode, and checks how the adapter flattens expanded nodes into rows. Item and node are
 * linked before the node is added and expanded; row order, depth and the group lookup are then
 * read back, and removing a group must drop all of its rows.
 */
package app.comments

import android.view.View
import app.panel.CommentItem
import app.panel.PanelCallback
import comments2.Comment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The comment list's rows run depth-first, parents before their replies, as the view model counts
 * positions when a row's menu acts on it.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsAdapterTest {
    /**
     * Every callback does nothing; the rows here are only read, never shown or clicked.
     */
    private val listener = object : PanelCallback {
        override fun onItemShown(index: Int, item: CommentItem) {}
        override fun onReply(index: Int, item: Comment) {}
        override fun onShowMenu(view: View, index: Int, comment: Comment) {}
        override fun onShowMore(index: Int, item: CommentItem) {}
    }

    @Test
    fun rowsRunDepthFirstAndFollowGroupChanges() {
        val deep = Comment(text = "1.1.1", id = "d")
        val reply = Comment(text = "1.1", id = "r", children = listOf(deep))
        val first = Comment(text = "1", id = "a", children = listOf(reply, Comment(text = "1.2", id = "s")))
        val second = Comment(text = "2", id = "b")
        val adapter = CommentsAdapter()
        val nodes = listOf(first, second).map { comment ->
            // as CommentsFragment.populateComments adds each top-level comment
            val item = CommentItem(null, comment, 1, listener)
            val node = CommentNode(item)
            // Links the item back to its node before the adapter sees the node, in the same order
            // as the fragment.
            item.group = node
            adapter.add(node)
            node.isExpanded = true
            node
        }

        // The first node expands to its comment, the reply, the reply's reply and then the second
        // reply, ahead of the next top-level comment: five rows.
        assertEquals(listOf("1", "1.1", "1.1.1", "1.2", "2"), (0 until adapter.itemCount).map { (adapter.getItem(it) as CommentItem).comment.text })
        // The deepest reply at row 2 has depth 3: its top-level item was made with depth 1 and
        // each nesting adds one.
        assertEquals(3, (adapter.getItem(2) as CommentItem).depth)
        assertSame(nodes[1], adapter.getGroupAtAdapterPosition(4))

        // Removing the first group drops all four of its rows, leaving one.
        adapter.removeGroup(nodes[0])
        assertEquals(1, adapter.itemCount)
        // Collapsing the second node, which has no replies, keeps its own row at position 0.
        nodes[1].isExpanded = false
        assertEquals("2", (adapter.getItem(0) as CommentItem).comment.text)
    }
}
