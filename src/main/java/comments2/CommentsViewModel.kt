package comments2

import common.ErrorMessage
import app.debug2.Localizer
import model.Commenter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import rs.lib.mp.event.ObservableValue

/**
 * The lateinit properties must be assigned before any coroutine or handler below runs, or access
 * throws.
 */
class CommentsViewModel {
    lateinit var landscapeId: String
    private lateinit var repository: CommentsRepository
    lateinit var sendingEvent: ObservableValue<Boolean>
    private lateinit var commentingAllowed: ObservableValue<Boolean>
    var onBlockResult:((ErrorMessage)->Unit)? = null

    private class SignInWithGoogleCoroutine(private val viewModel: CommentsViewModel) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            viewModel.repository.refreshUserInfo(viewModel.landscapeId)
        }
    }

    private class SignInWithGoogleResponseCoroutine(
        private val viewModel: CommentsViewModel,
        private val idToken: String
    ) : suspend (CoroutineScope) -> Commenter {
        override suspend fun invoke(scope: CoroutineScope): Commenter = viewModel.repository.signInWithGoogle(idToken)
    }

    private class SendReplyCoroutine(
        private val viewModel: CommentsViewModel,
        private val editorText: String,
        private val comment: Comment
    ) : suspend (CoroutineScope) -> Comment {
        /**
         * The reply is posted under the parent comment's id in the current landscape.
         */
        override suspend fun invoke(scope: CoroutineScope): Comment =
            viewModel.repository.sendReply(viewModel.landscapeId, editorText, comment.id)
    }

    class SendReplyErrorHandler(
        key: CoroutineExceptionHandler.Key,
        private val viewModel: CommentsViewModel
    ): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        /**
         * A failed reply stops the sending state and blocks further commenting; the user stays
         * signed in.
         */
        override fun handleException(context: CoroutineContext, throwable: Throwable) {
            throwable.printStackTrace()
            viewModel.sendingEvent.value = false
            viewModel.commentingAllowed.value = false
        }
    }

    class SignInWithGoogleErrorHandler(
        key: CoroutineExceptionHandler.Key,
        private val viewModel: CommentsViewModel
    ): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        /**
         * A failed Google sign-in stops sending, blocks commenting and clears the stored user,
         * then reports a translated error through onBlockResult if one is set.
         */
        override fun handleException(context: CoroutineContext, throwable: Throwable) {
            throwable.printStackTrace()
            viewModel.sendingEvent.value = false
            viewModel.commentingAllowed.value = false
            viewModel.repository.clearUser()
            viewModel.onBlockResult?.invoke(ErrorMessage(Localizer.translate("Error"), false))
        }
    }
}
