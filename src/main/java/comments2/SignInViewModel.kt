/*
 * Connects a SignInClient to the view through callbacks: launchSignIn builds the client's intent
 * and hands it to signInLauncher with RC_SIGN_IN, and the view passes the activity result back to
 * onActivityResult. A result carrying an id token goes straight to tokenCallback. Otherwise the
 * result's errorMessage, if present, is exchanged on IO for an access token that then goes to
 * tokenCallback, and if neither is present errorCallback fires. launchSignIn and onActivityResult
 * require signInClient to be set and throw otherwise.
 */
package comments2

import android.content.Intent
import androidx.lifecycle.ViewModel
import app.prompt.Log2
import signin.SignInClient
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInViewModel: ViewModel() {

    var signInLauncher: ((Intent, Int) -> Unit)? = null
    var loadingCallback: ((Boolean) -> Unit)? = null
    var tokenCallback: ((String?) -> Unit)? = null
    var signOutCallback: (() -> Unit)? = null
    var errorCallback: ((String?, Int) -> Unit)? = null
    var signInClient: SignInClient? = null

    private var job: Job? = null

    /**
     * Passed to the client's signOut; when called back, it ends the loading state begun in signOut
     * and notifies the view.
     */
    private inner class SignOutCallback: () -> Unit {

        override fun invoke() {
            loadingCallback?.invoke(false)
            signOutCallback?.invoke()
        }
    }

    /**
     * Any failure of the token exchange turns loading off and delivers a null token, so the
     * listener gets a token callback on failure as well as on success.
     */
    private inner class RequestAccessTokenErrorHandler : AbstractCoroutineContextElement(
        CoroutineExceptionHandler
    ), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            loadingCallback?.invoke(false)
            tokenCallback?.invoke(null)
        }
    }

    /**
     * Stores the job so cancelRequests can stop the exchange; loading is switched on before the
     * network call and off before the result is delivered.
     */
    private fun requestAccessToken(serverAuthCode:String) {
        Log2.log("SignInViewModel", "requestAccessToken:")
        val errorHandler =
            RequestAccessTokenErrorHandler()
        val scope = CoroutineScope(errorHandler + Dispatchers.Main)
        job = scope.launch {
            loadingCallback?.invoke(true)
            val client = checkNotNull(signInClient)
            val result = withContext(Dispatchers.IO) {
                client.fetchAccessToken(serverAuthCode)
            }
            loadingCallback?.invoke(false)
            tokenCallback?.invoke(result)
        }
    }

    override fun onCleared() {
        signInLauncher = null
        loadingCallback = null
        tokenCallback = null
        signOutCallback = null
        errorCallback = null
        signInClient = null
    }

    /**
     * Cancels only the access-token exchange; sign-out is not tracked by a job.
     */
    fun cancelRequests() {
        job?.cancel()
        job = null
    }

    /**
     * Returns true for RC_SIGN_IN results, even when the intent is null and nothing is delivered,
     * and false for any other request code so the caller can handle that result itself.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?):Boolean {
        Log2.log("SignInViewModel", "onActivityResult: resultCode=$resultCode")
        if (requestCode == RC_SIGN_IN) {
            if (intent == null) return true
            val client = checkNotNull(signInClient)
            val result = client.getSignInResultFromIntent(intent)
            val idToken = result?.idToken
            Log2.log("SignInViewModel", "onActivityResult: received idToken ${idToken != null}")
            if (idToken != null) {
                tokenCallback?.invoke(idToken)
            }
            else {
                val serverAuthToken = result?.errorMessage
                if ( serverAuthToken != null){
                    requestAccessToken(serverAuthToken)
                }
                else {
                    errorCallback?.invoke("Sign In Error!", 1)
                }
            }
            return true
        }
        return false
    }

    fun launchSignIn() {
        Log2.log("SignInViewModel", "onSignIn:")
        val client = checkNotNull(signInClient)
        val intent = client.getSignInIntent()
        signInLauncher?.invoke(intent, RC_SIGN_IN)
    }

    fun signOut() {
        Log2.log("SignInViewModel", "onSignOut:")
        loadingCallback?.invoke(true)
        signInClient?.signOut(SignOutCallback())
    }

    companion object {
        /**
         * Request code sent with the sign-in intent and matched in onActivityResult.
         */
        const val RC_SIGN_IN = 111

    }

}
