/*
 * Defines one node of a comment tree, holding its text, author, depth, parent id, children, like
 * count and moderator flag.
 */
package comments2

import account.Commenter
import org.apache.commons.lang3.builder.HashCodeBuilder

class Comment(
    var text: CharSequence = "",
    var author: Commenter = Commenter("Vasja Pupkin"),
    var children: List<Comment> = listOf(),
    var createdAt: Long = 0,
    var id: String = "",
    var depth: Int = 1,
    var likeCount: Int = 0,
    var parentId: String? = null,
    var moderator: Boolean = false,
) {
    /**
     * When children is mutable, the item is added in place, so any other holder of that same list
     * sees it too. Otherwise the children are copied into a new ArrayList one slot larger, which
     * then replaces children.
     */
    fun addChild(item: Comment) {

        if (children is MutableList) {
            (children as MutableList).add(item)
        } else {
            val list = ArrayList<Comment>(children.size + 1)
            list.addAll(children)
            list.add(item)
            children = list
        }
    }

    fun hasLikes(): Boolean {
        return likeCount > 0
    }

    override fun hashCode(): Int {
        return HashCodeBuilder()
            .append(id)
            .append(author)
            .append(text)
            .build()
    }

    companion object {}
    override fun toString(): String {
        return "lvl=${depth}, msg=${text}"
    }
}
