/*
 * Coroutine exception handler for a failed paging or send call: prints the error, updates two
 * view-model flags, then reports Status.ERROR and a translated error to optional listeners.
 */
package comments2

import app.debug2.Localizer
import common.ErrorMessage
import common.Status
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class PagingErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()
        // The flags get opposite values here: sending becomes false while loading becomes true.
        viewModel.sendingEvent.value = false
        viewModel.loadingEvent.value = true

        viewModel.onSendStatus?.invoke(Status.ERROR)
        viewModel.onBlockResult?.invoke(
            ErrorMessage(
                Localizer.translate("Error"),
                false
            )
        )
    }
}
