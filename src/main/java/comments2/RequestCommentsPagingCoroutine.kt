/*
 * Suspend function that asks the repository for a paged comment list for the view model's
 * landscapeId, returning it as is.
 */
package comments2

import kotlinx.coroutines.CoroutineScope

class RequestCommentsPagingCoroutine(
    private val viewModel: CommentsViewModel
) : suspend (CoroutineScope) -> List<Comment>? {

    override suspend operator fun invoke(coroutineScope: CoroutineScope): List<Comment>? {
        return viewModel.repository.requestCommentsWithPaging(viewModel.landscapeId)
    }
}
