package app.services

import android.app.Activity
import signin.SignInClient

/**
 * Gives an activity the client it signs in through.
 */
fun interface SignInClientAccess {
    fun provide(activity: Activity): SignInClient
}
