package signin

import android.content.Intent

/**
 * The account sign-in that the comments use: an activity to pick the account, its result, an
 * exchange of a server auth code for an access token, and sign-out.
 */
interface SignInClient {
    fun getSignInIntent(): Intent

    fun getSignInResultFromIntent(intent: Intent): SignInResult?

    fun fetchAccessToken(serverAuthCode: String): String?

    fun signOut(callback: () -> Unit)
}

/**
 * A finished sign-in: the account's id token, or, when there is none, the server auth code that
 * stands in errorMessage.
 */
class SignInResult(val idToken: String?, val errorMessage: String?)
