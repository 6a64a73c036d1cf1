/*
 * Coroutine exception handler that prints a failed comment load and sends a null result through
 * deliverComments to the callback given at construction.
 */
package comments2

import common.Resource
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LoadCommentsErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
    private val callback: (Resource<List<Comment>>) -> Unit
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()
        // Using deliverComments keeps failures on the same delivery path as a finished load.
        viewModel.deliverComments(null, callback)
    }
}
