/*
 * Suspend function that posts the given text as a comment on the view model's landscapeId,
 * returning the repository's Comment or null.
 */
package comments2

import kotlinx.coroutines.CoroutineScope

class SendCommentCoroutine(
    private val viewModel: CommentsViewModel,
    private val text: String
) : suspend (CoroutineScope) -> Comment? {

    override suspend operator fun invoke(coroutineScope: CoroutineScope): Comment? {
        return viewModel.repository.postComment(viewModel.landscapeId, text)
    }
}
