/*
 * Coroutine exception handler for one unblock request. It prints the stack trace, clears the
 * commenter's unblocking flag and reports loading for the index it was built with, which is the
 * click-time row.
 */
package app.ui.blockedcomments

import common.Result
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class UnblockExceptionHandler(private val commenter: Commenter, private val viewModel: BlockedCommentersViewModel, private val index: Int): AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        commenter.unblocking = false
        this.viewModel.changeListener?.invoke(Result.loading(index, commenter))
    }
}
