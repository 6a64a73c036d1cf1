/*
 * Coroutine exception handler for a failed sign-in: prints the error, clears sendingEvent,
 * disables commenting, signs out through the repository, and reports a translated error to the
 * block-result listener if set.
 */
package comments2

import app.debug2.Localizer
import common.ErrorMessage
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class SignInErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()
        viewModel.sendingEvent.value = false

        // Both flags are reset before signOut, so they change even if signOut throws.
        viewModel.commentingAllowed.value = false

        viewModel.repository.signOut()

        viewModel.onBlockResult?.invoke(
            ErrorMessage(
                Localizer.translate("Error"),
                false
            )
        )
    }
}
