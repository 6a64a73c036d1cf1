/*
 * Coroutine exception handler that prints the failure, then calls applyComments with null so the
 * view model takes its missing-result path instead of keeping stale data.
 */
package comments2

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ClearCommentsErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()
        viewModel.applyComments(null)
    }
}
