package app.coroutines

import app.core.CrashReporter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The app's base coroutine context, added to a dispatcher when a scope is made
 * (CoroutineScope(AppDispatchers.main + Dispatchers.Main)): a coroutine's uncaught failure goes
 * to the crash reporter.
 */
object AppDispatchers {
    @JvmField
    val main: CoroutineContext = CoroutineExceptionHandler { _, throwable ->
        CrashReporter.recordException(throwable)
    }
}
