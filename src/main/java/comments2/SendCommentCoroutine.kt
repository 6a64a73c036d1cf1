package comments2

import kotlinx.coroutines.CoroutineScope

/**
 * Posts a comment to the current landscape and returns the created comment.
 */
class SendCommentCoroutine(
    private val viewModel: CommentsViewModel,
    private val text: String
) {

    suspend operator fun invoke(coroutineScope: CoroutineScope): Comment {
        return viewModel.repository.sendComment(viewModel.landscapeId, text)
    }
}
