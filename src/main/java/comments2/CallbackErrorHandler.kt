/*
 * Coroutine exception handler that prints the failure and reports a translated generic error to
 * the view model's block-result listener.
 */
package comments2

import app.debug2.Localizer
import common.ErrorMessage
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class CallbackErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()

        // When onBlockResult is null, the stack trace is the only trace of the failure.
        viewModel.onBlockResult?.invoke(
            ErrorMessage(
                Localizer.translate("Error"),
                false
            )
        )
    }
}
