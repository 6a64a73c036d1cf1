/*
 * Suspends until the short-link task completes on the main thread, then returns its short link, or
 * logs and returns null when reading the result throws.
 */
package app.main

import android.net.Uri
import app.prompt.Log2
import kotlinx.coroutines.channels.Channel
import yo.activity.ShareController
import yo.host.worker.MainThreadExecutor

suspend fun createDynamicLink(url: String): Uri? {
    val channel = Channel<Unit>(Channel.RENDEZVOUS)
    val task = ShareController.buildShortLinkTask(url)
    task.addOnCompleteListener(MainThreadExecutor.getInstance()) {
        channel.trySend(Unit)
    }
    channel.receive()
    return try {
        task.result?.shortLink
    } catch (e: Exception) {
        Log2.error(e)
        null
    }
}
