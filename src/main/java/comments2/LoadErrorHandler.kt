/*
 * Coroutine exception handler that prints the failure and signals it to two optional view-model
 * listeners: the reply-status listener gets Status.ERROR and the block-result listener a
 * translated error.
 */
package comments2

import app.debug2.Localizer
import common.ErrorMessage
import common.Status
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LoadErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()

        // Each listener is called only if set, and one being null does not stop the other.
        viewModel.onReplyStatus?.invoke(Status.ERROR)
        viewModel.onBlockResult?.invoke(
            ErrorMessage(
                Localizer.translate("Error"),
                false
            )
        )
    }
}
