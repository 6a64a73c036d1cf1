/*
 * Builds a tree node for a comment item. Each child comment becomes a CommentItem one level
 * deeper; children with replies are wrapped recursively in their own expanded CommentNode, and the
 * rest are added as plain items.
 */
package app.comments

import app.panel.CommentItem
import tree.TreeNode

class CommentNode(item: CommentItem) :
    TreeNode(item) {

    init {

        val itemById = hashMapOf<String, CommentItem>()
        itemById[item.comment.id] = item

        item.comment.children.iterator().forEach { childComment ->
            if (childComment.children.isEmpty()) {
                val childItem = CommentItem(item.comment, childComment, item.depth + 1, item.listener, this)
                add(childItem)
            } else {
                val childItem = CommentItem(item.comment, childComment, item.depth + 1, item.listener, this)
                val childNode = CommentNode(childItem)
                // The back-link lets the child item reach its own group node.
                childItem.group = childNode
                add(childNode)
                childNode.isExpanded = true
            }
        }
    }
}
