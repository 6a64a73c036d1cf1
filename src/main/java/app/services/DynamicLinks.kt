package app.services

import android.net.Uri
import kotlinx.coroutines.Deferred

/**
 * Resolves a shared short link to the address it stands for.
 */
fun interface DynamicLinks {
    fun resolve(link: String): Deferred<Uri>
}
