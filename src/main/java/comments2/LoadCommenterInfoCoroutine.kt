/*
 * Suspend function that loads a commenter from the view model's repository and returns it as is,
 * possibly null.
 */
package comments2

import account.Commenter
import kotlinx.coroutines.CoroutineScope

class LoadCommenterInfoCoroutine(
    private val viewModel: CommentsViewModel
) : suspend (CoroutineScope) -> Commenter? {

    override suspend operator fun invoke(coroutineScope: CoroutineScope): Commenter? {
        return viewModel.repository.loadCommenter()
    }
}
