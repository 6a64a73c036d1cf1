package app.main

import android.net.Uri
import app.prompt.Log2
import s4.g_2
import s4.h_2
import yo.activity.ShareController
import yo.host.worker.MainThreadExecutor

suspend fun createDynamicLink(url: String): Uri? {
    val channel = g_2.b(0)
    val task = ShareController.buildShortLinkTask(url)
    task.addOnCompleteListener(MainThreadExecutor.instance) {
        h_2.f(channel.b(Unit))
    }
    channel.a()
    // A failed task throws when its result is read; this is logged and null returned.
    return try {
        task.result.shortLink
    } catch (e: Exception) {
        Log2.error(e)
        null
    }
}
