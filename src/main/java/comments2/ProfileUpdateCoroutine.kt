/*
 * Suspend function that sends a new profile name to the repository and returns its Boolean result
 * unchanged.
 */
package comments2

import kotlinx.coroutines.CoroutineScope

class ProfileUpdateCoroutine(
    private val viewModel: CommentsViewModel,
    private val name: String
) : suspend (CoroutineScope) -> Boolean {

    override suspend operator fun invoke(coroutineScope: CoroutineScope): Boolean {
        return viewModel.repository.updateProfileName(name)
    }
}
