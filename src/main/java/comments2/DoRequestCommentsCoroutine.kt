/*
 * Suspend function that fetches comments for the view model's landscapeId, either the whole list
 * or one comment tree.
 */
package comments2

import kotlinx.coroutines.CoroutineScope

class DoRequestCommentsCoroutine(
    private val parentId: String?,
    private val viewModel: CommentsViewModel
) : suspend (CoroutineScope) -> List<Comment>? {

    override suspend operator fun invoke(coroutineScope: CoroutineScope): List<Comment>? {
        // A null parentId selects the top-level request; otherwise the tree under that parent.
        return if (parentId == null)
            viewModel.repository.requestComments(viewModel.landscapeId)
        else
            viewModel.repository.requestCommentTree(viewModel.landscapeId, parentId)
    }
}
