/*
 * Coroutine exception handler for a failed paging load: prints the stack trace and passes null to
 * applyCommentsAndNotify, reusing the view model's missing-result handling.
 */
package comments2

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ClearPagingErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {


    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()
        viewModel.applyCommentsAndNotify(null)
    }
}
