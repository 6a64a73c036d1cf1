/*
 * Runs jobs as coroutines on the default dispatcher, carrying a thread-local value into each one
 * and printing any uncaught exception.
 */
package app.forecast

import app.core.TimeUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

internal class JobLauncher {
    // Every launched job sees the thread-local bound to the current settings value.
    private val scope = CoroutineScope(Dispatchers.Default) + JobContext.threadLocal.asContextElement(TimeUtils.settings)
    private val exceptionHandler: CoroutineExceptionHandler = PrintingExceptionHandler()

    fun launch(job: () -> Unit) {
        scope.launch(exceptionHandler) {
            job()
        }
    }

    /**
     * Because it is registered under the CoroutineExceptionHandler key, launch uses it as the
     * handler for uncaught failures.
     */
    private class PrintingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }
}
