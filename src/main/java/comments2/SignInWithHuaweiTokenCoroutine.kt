/*
 * Suspend function that signs in through the repository with the given Huawei token, returning the
 * resulting Commenter or null.
 */
package comments2

import account.Commenter
import kotlinx.coroutines.CoroutineScope

class SignInWithHuaweiTokenCoroutine(
    private val viewModel: CommentsViewModel,
    private val token: String
) : suspend (CoroutineScope) -> Commenter? {

    override suspend operator fun invoke(coroutineScope: CoroutineScope): Commenter? {
        return viewModel.repository.signInWithHuaweiTokenAndName(token)
    }
}
