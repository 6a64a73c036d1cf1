package signin

import android.content.Intent

/**
 * Stand-in for the platform's account sign-in (Google or Huawei sign-in is not served). The
 * sign-in "activity" is an intent that already carries its answer: the account name given to the
 * constructor, returned as the id token that the comment service's stand-in takes as the account.
 * No server auth code is ever issued, so fetchAccessToken answers null.
 */
class StandInSignInClient(private val account: String) : SignInClient {
    override fun getSignInIntent(): Intent = Intent(ACTION_SIGN_IN).putExtra(EXTRA_ID_TOKEN, account)

    override fun getSignInResultFromIntent(intent: Intent): SignInResult? {
        if (intent.action != ACTION_SIGN_IN) return null
        return SignInResult(intent.getStringExtra(EXTRA_ID_TOKEN), null)
    }

    override fun fetchAccessToken(serverAuthCode: String): String? = null

    override fun signOut(callback: () -> Unit) {
        callback()
    }

    companion object {
        const val ACTION_SIGN_IN = "signin.SIGN_IN"
        const val EXTRA_ID_TOKEN = "idToken"
    }
}
