/*
 * Coroutine exception handler that prints the failure, clears the view model's sendingEvent flag
 * and, if a block-result listener is set, reports a translated error.
 */
package comments2

import app.debug2.Localizer
import common.ErrorMessage
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ProgressErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()
        // The flag is cleared first, so it resets even when no listener is registered.
        viewModel.sendingEvent.value = false

        viewModel.onBlockResult?.invoke(
            ErrorMessage(
                Localizer.translate("Error"),
                false
            )
        )
    }
}
