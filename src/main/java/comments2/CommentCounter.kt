package comments2

/**
 * What the comment service last told of a landscape's comments: how many root comments it holds
 * and whether the signed-in commenter may moderate them.
 */
class CommentCounter {
    var count: Int = 0
    var moderator: Boolean = false

    /**
     * Root comments that paging may load in all; 0 when there are none.
     */
    val limit: Int get() = count

    fun canModerate(): Boolean = moderator
}
