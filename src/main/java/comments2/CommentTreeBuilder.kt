/*
 * Turns flat lists of comment responses into trees of Comment nodes in a single pass. Each record
 * takes its author from the supplied map and is cached by id. A map from parent id to a shared
 * child list links parents and children whichever one arrives first. buildTree starts trees at
 * root records, buildReplies starts one tree at a given parent's record, and createResponse makes
 * a standalone node for a newly posted comment.
 */
package comments2

import android.text.Spanned
import androidx.core.text.HtmlCompat
import account.Commenter
import api.CommentResponse
import commentoapi.PostResult
import app.prompt.Log2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import util.spannedToString

import app.core.TimeUtils

class CommentTreeBuilder {
    /**
     * Depth limit for linking children in buildTree; nodes deeper than this are left out of the
     * tree and logged.
     */
    val maxDepth = Int.MAX_VALUE
    var commenter: Commenter? = null

    fun buildTree(
        list: List<CommentResponse>,
        commenterMap: Map<String, Commenter>,
        ignoreParentId: String? = null
    ): List<Comment> {
        // build comments tree from flat list
        val roots = ArrayList<Comment>()
        val commentsCache = HashMap<String, Comment>()
        // parentId to list of children
        val map = HashMap<String, java.util.ArrayList<Comment>>()
        // Parses timestamps that carry milliseconds and a literal Z, and the next line makes them
        // read as UTC.
        val df: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        df.timeZone = TimeZone.getTimeZone("UTC")
        for (b in list) {
            val author = commenterMap[b.authorId] ?: throw IllegalStateException("Commenter NOT found")
            val c = Comment(
                author = author,
                text = b.text,
                id = b.id,
                likeCount = b.likeCount,
                moderator = author.isModerator
            )
            val notEmpty = c.text.isNotEmpty()
            // Empty text falls back to the HTML body converted in compact mode; if both are empty,
            // the text stays empty.
            if (!notEmpty && b.html.isNotEmpty()) {
                val spanned: Spanned = HtmlCompat.fromHtml(b.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                c.text = spanned.spannedToString()
            }
            commentsCache[b.id] = c
            // A record whose id equals ignoreParentId is treated as a root even if it has a
            // parent. Only root nodes get createdAt set here; all others keep 0.
            if (b.isRoot || ignoreParentId != null && b.id == ignoreParentId) {
                if (b.createdAt.isNotEmpty()) {
                    val date = df.parse(b.createdAt) ?: Date(TimeUtils.currentTimeMillis())

                    c.createdAt = date.time
                }
                // Children seen before their root are adopted here, and because the same list
                // stays in the map, later children appended to it also appear under this root.
                val children = map[b.id]
                if (children != null) {
                    c.children = children
                }
                roots.add(c)
                continue
            }
            c.parentId = b.parentId
            var children = map[c.parentId]
            if (children == null) {
                children = ArrayList()
            }
            // Depth is taken from the parent only if the parent was already seen. For the order R,
            // then A under R, then B under A, the depths are 1, 2 and 3. If B came before A, B
            // would keep depth 1 and be attached only when A adopts its map entry.
            val p = commentsCache[c.parentId]
            if (p != null) {
                c.depth = p.depth + 1
                if (c.depth <= maxDepth) {
                    p.children = children
                }
            }
            if (c.depth <= maxDepth) {
                children.add(c)
                map[c.parentId!!] = children
                // Adopts any of c's own children that appeared earlier in the list.
                val list = map[c.id]
                if (list != null) {
                    c.children = list
                }
            } else {
                Log2.debug("CommentTreeBuilder", "build: filtering out $c")
            }
        }

        return roots
    }

    /**
     * The new node keeps the default depth of 1 and has no parent id, and its time is the current
     * time rather than a parsed server value.
     */
    fun createResponse(commenter: Commenter, response: PostResult): Comment {
        val author = commenter
        val c = Comment(
            author = author,
            id = response.id,
            text = ""
        )
        if (response.html.isNotEmpty()) {
            val spanned: Spanned = HtmlCompat.fromHtml(response.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            c.text = spanned.spannedToString()
        }
        c.createdAt = TimeUtils.currentTimeMillis()
        return c
    }

    /**
     * Works like buildTree, but the only root is the record whose id matches parent, and there is
     * no depth limit. That record takes over the parent's depth and parentId. The result is empty
     * if the parent's record is not in the list.
     */
    fun buildReplies(
        parent: Comment,
        list: List<CommentResponse>,
        commenterMap: Map<String, Commenter>
    ): List<Comment> {

        // parentId to list of children
        val map = HashMap<String, java.util.ArrayList<Comment>>()
        val roots = ArrayList<Comment>()
        val commentsCache = HashMap<String, Comment>()
        val df: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        df.timeZone = TimeZone.getTimeZone("UTC")
        for (b in list) {
            val author = commenterMap[b.authorId] ?: throw IllegalStateException("Commenter NOT found")
            val notEmpty = b.text.isNotEmpty()
            val c = Comment(
                author = author,
                text = b.text,
                id = b.id,
                likeCount = b.likeCount,
                moderator = author.isModerator
            )
            if (!notEmpty && b.html.isNotEmpty()) {
                val spanned: Spanned = HtmlCompat.fromHtml(b.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                c.text = spanned.spannedToString()
            }
            commentsCache[b.id] = c
            if (b.id == parent.id) {
                c.depth = parent.depth
                c.parentId = parent.parentId
                if (b.createdAt.isNotEmpty()) {
                    val date = df.parse(b.createdAt)
                    // A null parse result leaves createdAt at 0.
                    c.createdAt = date?.time ?: 0
                }
                val ch = map[b.id]
                if (ch != null) {
                    c.children = ch
                }
                roots.add(c)
                continue
            }
            c.parentId = b.parentId
            var children = map[c.parentId]
            if (children == null) {
                children = ArrayList()
            }
            val p = commentsCache[c.parentId]
            if (p != null) {
                c.depth = p.depth + 1
                p.children = children
            }
            children.add(c)
            map[c.parentId!!] = children
            val list = map[c.id]
            if (list != null) {
                c.children = list
            }
        }
        return roots
    }
}
