package app.notify

import androidx.work.ListenableWorker
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

/**
 * Reads the result of a worker's finished future.
 */
object ListenableResults {
    /**
     * Null when the future was cancelled or failed.
     */
    @JvmStatic
    fun getResult(future: ListenableFuture<ListenableWorker.Result>): ListenableWorker.Result? {
        return try {
            future.get()
        } catch (e: ExecutionException) {
            null
        } catch (e: CancellationException) {
            null
        } catch (e: InterruptedException) {
            null
        }
    }
}
