/*
 * Suspend function that asks the repository to update moderator status for the view model's
 * landscapeId, returning nothing.
 */
package comments2

import kotlinx.coroutines.CoroutineScope

class FinishSignInCoroutine(
    private val viewModel: CommentsViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        viewModel.repository.updateModeratorStatus(viewModel.landscapeId)
    }
}
