/*
 * Coroutine exception handler for the blocked-commenters load. It prints the stack trace and sets
 * the view model's state to the translated error, as the in-coroutine failure paths do.
 */
package app.ui.blockedcomments

import common.Resource
import app.debug2.Localizer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LoadCommentersExceptionHandler(private val viewModel: BlockedCommentersViewModel): AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        this.viewModel.state.value = Resource.error(Localizer.translate("Error"))
    }
}
