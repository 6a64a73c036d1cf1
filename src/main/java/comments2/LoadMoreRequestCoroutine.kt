/*
 * Suspend function that requests the comment sub-tree below a parent for the view model's
 * landscapeId, returning the repository's nullable list unchanged.
 */
package comments2

import kotlinx.coroutines.CoroutineScope

class LoadMoreRequestCoroutine(
    private val viewModel: CommentsViewModel,
    private val parent: Comment
) : suspend (CoroutineScope) -> List<Comment>? {

    override suspend operator fun invoke(coroutineScope: CoroutineScope): List<Comment>? {
        return viewModel.repository.requestSubTree(viewModel.landscapeId, parent)
    }
}
