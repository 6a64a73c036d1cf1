/*
 * Wraps a request to block a comment's author as a suspend function, returning the repository's
 * Boolean result for that author and comment.
 */
package comments2

import kotlinx.coroutines.CoroutineScope

class BlockUserCoroutine(
    private val viewModel: CommentsViewModel,
    private val comment: Comment
) : suspend (CoroutineScope) -> Boolean {

    override suspend operator fun invoke(coroutineScope: CoroutineScope): Boolean {
        return viewModel.repository.blockCommenter(comment.author.id, comment.id)
    }
}
