/*
 * Drives a landscape's comment screen: it loads, pages and refreshes a tree of comments through
 * CommentsRepository, signs the user in with a Google or Huawei token, and posts, blocks, deletes
 * and reports comments. Each operation starts a coroutine on the Main dispatcher and moves
 * repository calls to Dispatchers.IO through small private classes that implement suspend function
 * types; failures go to a per-operation exception handler. Results reach the view through LiveData
 * for sign-in state, user info and commenting permission, through ObservableValue events for
 * loading, sending, status and the comment list, and through nullable callback properties the view
 * sets. Posting while signed out stores the post in pendingCallback, and the sign-in flows run it
 * once sign-in completes. Positions exchanged with the view are indexes into the tree flattened
 * depth-first, with each parent before its children.
 */
package comments2

import account.Commenter
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import common.ErrorMessage
import common.Resource
import common.Status
import app.core.Logger
import app.core.TimeUtils.getBackgroundThread
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livedata.ValueLiveData
import app.debug2.Localizer
import rs.lib.mp.event.ObservableValue
import text.StringUtil
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CommentsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Shared by every operation below; the signed-in check, the current commenter, the accumulated
     * comments and the paging limit are all read from this one instance.
     */
    internal val repository = CommentsRepository()
    internal val commentingAllowed = ValueLiveData<Boolean>()
    internal val signedInState = ValueLiveData<Boolean>()
    internal val userInfo: MutableLiveData<Commenter?> = ValueLiveData()
    /**
     * The setter strips a fixed package-style prefix, so a full identifier and a short id store
     * the same value; requestComments, requestCommentsWithPaging and loadReplies throw while it is
     * empty.
     */
    var landscapeId: String = ""
        set(value) {
            field = value.replace("com.yowindow.", "")
        }
    /**
     * When set, loads pass it to the request, and once the list arrives the matching comment is
     * located and handed to onItemAction; while it is set, onCommentItemShown never triggers
     * paging.
     */
    var replyTargetId: String? = null

    /**
     * Only the delete coroutine is stored here, so onCleared can cancel it; a second delete
     * replaces the reference to the first.
     */
    private var job: Job? = null
    private var onRetryRequested: (() -> Unit)? = null
    private var onReloadRequested: (() -> Unit)? = null
    var onBlockRequested: ((Int, String) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    var onSignInRequired: (() -> Unit)? = null
    var onNameRequested: ((String) -> Unit)? = null

    var onBlockResult: ((ErrorMessage) -> Unit)? = null
    var onShareRequested: ((String, CharSequence) -> Unit)? = null

    val loadingEvent = ObservableValue<Boolean>(false)
    val sendingEvent = ObservableValue<Boolean>(false)
    val statusEvent = ObservableValue<Status>(Status.DEFAULT)
    /**
     * Top-level comments, each carrying its replies in children; null means nothing has been
     * loaded yet, which load() uses to choose between fetching and re-publishing.
     */
    val commentsEvent = ObservableValue<List<Comment>?>(null)

    var onItemAction: ((index: Int, item: Comment) -> Unit)? = null

    val commentPolicy: CommentCounter get() = repository.commentCounter


    val userInfoLiveData: LiveData<Commenter?> get() = userInfo
    val commentingAllowedLiveData: LiveData<Boolean> get() = commentingAllowed
    val signedInLiveData: LiveData<Boolean> get() = signedInState

    var onCommentsLoaded: ((comments: List<Comment>) -> Unit)? = null
    var onReplyStatus: ((status: Status) -> Unit)? = null
    var onSendStatus: ((status: Status) -> Unit)? = null

    var onReplyAdded: ((position: Int, newItem: Comment) -> Unit)? = null

    var onPageSelected: ((position: Int) -> Unit)? = null

    var onReplyIndexChanged: ((position: Int, item: Comment) -> Unit)? = null

    // Action to run once the user has signed in
    internal var pendingCallback: (() -> Unit)? = null


    /**
     * If signed in, the comment is sent at once; otherwise the send is kept as pendingCallback and
     * the view is asked to start sign-in, and a completed sign-in runs it.
     */
    fun postComment(message: String) {
        if (repository.isSignedIn()) {
            sendComment(message)
            return
        }
        pendingCallback = {
            sendComment(message)
        }
        onSignInRequired?.invoke()
    }

    /**
     * Same pattern as postComment; the stored closure also clears pendingCallback itself after
     * sending.
     */
    fun postReply(message: String, replyCommentItem: Comment) {
        if (repository.isSignedIn()) {
            sendReply(message, replyCommentItem)
            return
        }
        pendingCallback = {
            sendReply(message, replyCommentItem)
            pendingCallback = null
        }
        onSignInRequired?.invoke()
    }

    fun onPageSelected(position: Int) {
        onPageSelected?.invoke(position)
    }

    /**
     * Signs in with a Google id token in order: exchange the token for a Commenter on IO, update
     * moderator status for the current landscape, then reload comments and run any pending post. A
     * null Commenter ends the flow with the signed-in and commenting flags false; an exception
     * goes to SendReplyErrorHandler.
     */
    fun signInWithGoogleToken(token: String) {
        Logger.log("CommentsViewModel", "signInWithGoogleToken")
        CoroutineScope(SendReplyErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main).launch {
            sendingEvent.value = true
            val info = withContext(
                Dispatchers.IO,
                SignInWithGoogleResponseCoroutine(this@CommentsViewModel, token)
            )

            if (info != null)
                userInfo.value = info

            if (info == null) {
                commentingAllowed.value = false
                signedInState.value = false
                sendingEvent.value = false
                return@launch
            }

            withContext(Dispatchers.IO, SignInWithGoogleCoroutine(this@CommentsViewModel))
            // Comments are reloaded before the pending post runs, and the flags become true only
            // after both.
            refreshComments()
            pendingCallback?.invoke()
            pendingCallback = null
            commentingAllowed.value = true
            signedInState.value = true
            sendingEvent.value = false
        }
    }

    /**
     * Exchanges a Huawei token and then, instead of finishing sign-in, asks the view for a display
     * name through onNameRequested; the flow continues in updateNameAndFinishSignIn. The
     * suggestion is the repository's customName, replaced by the commenter's name when that is
     * non-empty and not "anonymous"; for example a commenter named "anonymous" with no customName
     * yields an empty suggestion. Exceptions go to SignInWithGoogleErrorHandler, which signs out
     * and reports an error.
     */
    fun signInWithHuaweiToken(token: String) {
        Logger.log("CommentsViewModel", "signInWithGoogleToken")
        CoroutineScope(SignInWithGoogleErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main).launch {
            sendingEvent.value = true
            val info = withContext(
                Dispatchers.IO,
                SignInWithHuaweiTokenCoroutine(this@CommentsViewModel, token)
            )

            if (info != null) {
                var name: String = ""
                name = repository.customName ?: ""
                val commenter = repository.commenter
                if (commenter != null && commenter.name.length > 0 && commenter.name != "anonymous") {
                    name = commenter.name
                }
                sendingEvent.value = false
                // Throws when no name listener is registered, failing the coroutine into its
                // exception handler.
                checkNotNull(onNameRequested)
                onNameRequested?.invoke(name)
            }
        }
    }

    /**
     * Second half of the name-based sign-in; the name must be non-empty. ok becomes false if the
     * profile update fails or the repository still has no commenter afterwards, and only when ok
     * does it finish sign-in, reload comments and run the pending post. The signed-in and
     * commenting flags are set to ok either way.
     */
    fun updateNameAndFinishSignIn(name: String) {
        Logger.log("CommentsViewModel", "updateNameAndFinishSignIn: $name")
        check(name.length > 0)
        CoroutineScope(SignInErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main).launch {
            sendingEvent.value = true
            var ok = withContext(Dispatchers.IO, ProfileUpdateCoroutine(this@CommentsViewModel, name))
            if (ok) {
                val commenter = repository.commenter
                if (commenter != null) {
                    userInfo.value = commenter
                } else {
                    ok = false
                }
            }

            if (ok) {
                withContext(Dispatchers.IO, FinishSignInCoroutine(this@CommentsViewModel))
                refreshComments()
                pendingCallback?.invoke()
                pendingCallback = null
            }
            commentingAllowed.value = ok
            signedInState.value = ok
            sendingEvent.value = false
            Logger.log("CommentsViewModel", "updateNameAndFinishSignIn: finished ok=$ok")
        }
    }

    /**
     * Loads the children of one comment and reports them through callback as a Resource rather
     * than through commentsEvent; the error handler is constructed with the same callback. The
     * thread check runs before the landscapeId check, and both throw before any coroutine starts.
     */
    fun loadReplies(item: Comment, callback: (Resource<List<Comment>>) -> Unit) {
        getBackgroundThread().checkThread()
        check(landscapeId.isNotEmpty())
        CoroutineScope(LoadCommentsErrorHandler(CoroutineExceptionHandler.Key, this, callback) + Dispatchers.Main)
            .launch(block = LoadMoreCoroutine(callback, this, item))
    }

    /**
     * Resolves the flattened index to a comment and asks the view to confirm with a localized
     * prompt naming its author; nothing happens before comments are loaded.
     */
    fun onBlockUserRequested(index: Int) {
        val items = commentsEvent.value ?: return
        val item = findCommentByIndex(index, items)
        val message = Localizer.format("Are you sure to block {0}?", item.author.name)
        onBlockRequested?.invoke(index, message)
    }

    fun onBlockUserConfirmed(index: Int) {
        val items = commentsEvent.value ?: return
        val item = findCommentByIndex(index, items)
        // Runs in viewModelScope, so unlike the other operations this coroutine is cancelled when
        // the view model is cleared.
        viewModelScope.launch(ProgressErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main) {
            sendingEvent.value = true
            val deferred = async(Dispatchers.IO, block = BlockUserCoroutine(this@CommentsViewModel, item))
            val ok = deferred.await()
            sendingEvent.value = false
            // On success the message names the blocked author and the options path where the block
            // can be undone, built as the options label followed by the translated "Advanced" and
            // "Blocked accounts", joined with slashes.
            val message = if (ok) {
                val blockedAccountsPath =
                    Localizer.optionsLabel + "/" + Localizer.translate("Advanced") + "/" + Localizer.translate(
                        "Blocked accounts"
                    )
                Localizer.format("{0} blocked", item.author.name) + "\n" + Localizer.format(
                    "You can unblock the user in {0}",
                    blockedAccountsPath
                )
            } else {
                Localizer.translate("Error")
            }
            onBlockResult?.invoke(ErrorMessage(message, true))

            // The list is reloaded only after a successful block, and only after the result
            // message has been delivered.
            if (ok) {
                refreshComments()
            }
        }
    }

    /**
     * The view is notified before the repository signs out.
     */
    fun onCancelSignIn() {
        Logger.log("CommentsViewModel", "onCancelSignIn")
        onCancel?.invoke()
        repository.signOut()
    }

    /**
     * Requests the next page when the last top-level item is shown. It does nothing while a reply
     * target is set, for items deeper than depth 1, or while status is anything but DEFAULT.
     * Paging continues only while the repository holds fewer comments than the counter's non-zero
     * limit: with limit 50 and 20 loaded, showing the final entry requests more; with 50 loaded,
     * or with limit 0, it does not.
     */
    fun onCommentItemShown(item: Comment) {
        if (replyTargetId != null) return
        if (item.depth > 1) return
        if (statusEvent.value != Status.DEFAULT) return

        val limit = repository.commentCounter.limit
        if (limit != 0 && repository.comments.size < limit) {
            val items = commentsEvent.value ?: return
            // Only the last top-level entry of the list counts as the end.
            if (item == items[items.size - 1]) {
                Logger.log("CommentsViewModel", "onCommentItemShown: last item shown $item")
                requestCommentsWithPaging()
            }
        }
    }

    fun onItemAction(index: Int) {
        val items = commentsEvent.value ?: return
        val item = findCommentByIndex(index, items)
        onItemAction?.invoke(index, item)
    }

    /**
     * Builds report text from the quoted comment text, a link to the comment on the landscape's
     * page and the author, and hands it to the view's share callback with a fixed subject.
     */
    fun onReportComment(index: Int) {
        val items = commentsEvent.value ?: return
        val item = findCommentByIndex(index, items)
        val sb = StringBuilder()
            .append("\"${item.text}\"").append("\n").append("\n")
            .append("http://landscape.example/l/" + landscapeId + "#commento-" + item.id).append("\n").append("\n")
            .append("Author: " + item.author).append("\n").append("\n").append("\n")
        onShareRequested?.invoke("Bad comment", sb.toString())
    }

    /**
     * With comments already loaded, it re-publishes the repository's list on the background thread
     * and refreshes commentingAllowed; otherwise it starts a fetch. loadingEvent ends up true
     * exactly when a list already existed.
     */
    fun load() {
        loadingEvent.value = commentsEvent.value != null
        if (commentsEvent.value == null) {
            // If a fetch is already marked in progress, PROGRESS is posted again so observers see
            // it.
            if (statusEvent.value == Status.PROGRESS) {
                getBackgroundThread().post {
                    statusEvent.value = Status.PROGRESS
                }
            }

            // When signed in but without commenter info, the commenter is loaded before the
            // comments.
            if (repository.isSignedIn() && repository.commenter == null) {
                loadCommenterInfoAndComments()
            } else {
                requestComments()
            }
        } else {
            getBackgroundThread().post {
                commentsEvent.value = repository.comments
            }
            commentingAllowed.value = repository.isSignedIn()
        }
    }

    /**
     * If commenter info cannot be loaded, status becomes ERROR through applyComments(null) and no
     * comments are requested.
     */
    private fun loadCommenterInfoAndComments() {
        CoroutineScope(ResetCommentsErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main).launch {
            loadingEvent.value = false
            statusEvent.value = Status.PROGRESS
            val info = withContext(Dispatchers.IO, LoadCommenterInfoCoroutine(this@CommentsViewModel))
            if (info != null) {
                userInfo.value = info
            }
            if (info == null) {
                applyComments(null)
            } else {
                requestComments()
            }
        }
    }

    /**
     * Publishes a fetched list. Null means the request failed: only the status changes, and the
     * previous list stays. Otherwise the list replaces commentsEvent, and commenting is allowed
     * exactly when the user is signed in.
     */
    internal fun applyComments(commentsX: List<Comment>?) {
        if (commentsX == null) {
            statusEvent.value = Status.ERROR
        } else {
            loadingEvent.value = true
            statusEvent.value = Status.DEFAULT
            commentsEvent.value = commentsX
            commentingAllowed.value = repository.isSignedIn()
        }
    }

    /**
     * Used after paging: it publishes the repository's accumulated comments rather than the
     * received list, and passes the received list to onCommentsLoaded. Unlike applyComments, it
     * leaves commentingAllowed unchanged.
     */
    internal fun applyCommentsAndNotify(comments: List<Comment>?) {
        if (comments == null) {
            statusEvent.value = Status.ERROR
        } else {
            loadingEvent.value = true
            statusEvent.value = Status.DEFAULT
            commentsEvent.value = repository.comments
            onCommentsLoaded?.invoke(comments)
        }
    }

    /**
     * Turns a replies result into a Resource for the loadReplies callback: null becomes a
     * translated error, anything else a success.
     */
    internal fun deliverComments(
        comments: List<Comment>?,
        callback: (Resource<List<Comment>>) -> Unit
    ) {
        if (comments == null) {
            callback(Resource.error<List<Comment>>(Localizer.translate("Error")))
        } else {
            callback(Resource.success(comments))
        }
    }

    /**
     * Publishes the list like applyComments, then finds the reply target by id in the flattened
     * tree and passes its position to onItemAction; if the id is not in the list, nothing further
     * happens.
     */
    private fun applyCommentsAndScrollToReply(comments: List<Comment>?) {
        // When no reply target is set, the comments are applied without scrolling to a reply.
        val replyTargetId = replyTargetId ?: return applyComments(comments)
        if (comments == null) {
            statusEvent.value = Status.ERROR
        } else {
            loadingEvent.value = true
            statusEvent.value = Status.DEFAULT
            commentsEvent.value = comments
            val itemPosition = findCommentById(replyTargetId)
            if (itemPosition != null) {
                onItemAction?.invoke(itemPosition.index, itemPosition.item)
            }
            commentingAllowed.value = repository.isSignedIn()
        }
    }


    /**
     * Starts a fresh top-level load on a new Main-dispatcher scope; the thread check and the
     * non-empty landscapeId check both throw before any coroutine starts.
     */
    internal fun requestComments() {
        getBackgroundThread().checkThread()
        check(landscapeId.isNotEmpty())
        CoroutineScope(ClearCommentsErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main).launch {
            doRequestComments()
        }
    }

    /**
     * Fetches the next page. Status goes to PROGRESS first, which keeps onCommentItemShown from
     * requesting another page until applyCommentsAndNotify resets it to DEFAULT.
     */
    private fun requestCommentsWithPaging() {
        getBackgroundThread().checkThread()
        check(landscapeId.isNotEmpty())
        CoroutineScope(ClearPagingErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main).launch {
            loadingEvent.value = false
            statusEvent.value = Status.PROGRESS
            val comments = withContext(Dispatchers.IO, RequestCommentsPagingCoroutine(this@CommentsViewModel))
            applyCommentsAndNotify(comments)
        }
    }

    /**
     * Empties the visible list first, so observers see it cleared, then reloads from scratch. It
     * suspends until the load finishes, so in the sign-in flows the reload completes before the
     * pending post runs.
     */
    internal suspend fun refreshComments() {
        commentsEvent.value = emptyList()
        doRequestComments()
    }

    /**
     * Loading is false while the comment is sent and true again afterwards. A null result is
     * turned into an exception, so the scope's handler receives the failure and SUCCESS is never
     * reported. On success the new comment goes to onReplyAdded with -1 as its position, whereas
     * sendReply passes the parent's flattened index.
     */
    internal fun sendComment(text: String) {
        CoroutineScope(PagingErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main).launch {
            onSendStatus?.invoke(Status.PROGRESS)
            sendingEvent.value = true
            loadingEvent.value = false
            val result = withContext(Dispatchers.IO, SendCommentCoroutine(this@CommentsViewModel, text))
            sendingEvent.value = false
            loadingEvent.value = true
            if (result == null) {
                throw Exception("Error sending comment")
            }

            onSendStatus?.invoke(Status.SUCCESS)
            onReplyAdded?.invoke(-1, result)
        }
    }

    /**
     * Reports PROGRESS, then SUCCESS or ERROR, through onReplyStatus. The parent's flattened index
     * is computed from the current list after the post returns; if the list is null or no longer
     * contains the parent, checkNotNull or indexOfComment throws into the scope's handler.
     */
    internal fun sendReply(message: String, replyCommentItem: Comment) {
        CoroutineScope(LoadErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main).launch {
            onReplyStatus?.invoke(Status.PROGRESS)
            val response: Comment? = withContext(
                Dispatchers.IO,
                SendReplyCoroutine(this@CommentsViewModel, message, replyCommentItem)
            )

            if (response != null) {
                onReplyStatus?.invoke(Status.SUCCESS)
                val items = checkNotNull(commentsEvent.value)
                val indexOf = indexOfComment(replyCommentItem, items)
                onReplyAdded?.invoke(indexOf, response)
            } else {
                onReplyStatus?.invoke(Status.ERROR)
            }
        }
    }

    /**
     * Routes the token by store: Huawei builds use the name-confirming Huawei flow, and every
     * other store uses the Google flow.
     */
    fun onSignInSuccess(token: String) {
        Logger.debug("CommentsViewModel", "onSignInSuccess: token=" + StringUtil.formatForLog(token))
        if (YoModel.store == Store.HUAWEI) {
            signInWithHuaweiToken(token)
            return
        }
        signInWithGoogleToken(token)
    }

    /**
     * replyTargetId is read once before suspending, so the request and the choice between
     * scrolling and plain apply use the same value even if the field changes in the meantime.
     */
    internal suspend fun doRequestComments() {
        loadingEvent.value = false
        statusEvent.value = Status.PROGRESS
        var replyTargetId1 = replyTargetId
        val comments = withContext(
            Dispatchers.IO,
            DoRequestCommentsCoroutine(replyTargetId1, this@CommentsViewModel)
        )

        if (replyTargetId1 != null) {
            applyCommentsAndScrollToReply(comments)
        } else {
            applyComments(comments)
        }
    }

    /**
     * Calls the repository's suspend deleteComment directly in this coroutine; only a failure is
     * reported, through onBlockResult with a translated error.
     */
    fun onDeleteConfirmed(item: Comment) {
        job = CoroutineScope(CallbackErrorHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.Main).launch {
            val ok = repository.deleteComment(item.id)
            if (!ok) {
                onBlockResult?.invoke(ErrorMessage(Localizer.translate("Error"), false))
            }
        }
    }

    fun onCancelRequested() {
        onCancel?.invoke()
    }

    fun onSignOut() {
        repository.signOut()
        commentingAllowed.value = false
        signedInState.value = false
        userInfo.value = null
    }

    /**
     * Nulls the view callbacks and cancels the stored delete job.
     */
    override fun onCleared() {
        loadingEvent.removeAll()
        onSignInRequired = null
        onCancel = null
        onRetryRequested = null
        onBlockRequested = null
        onNameRequested = null
        onBlockResult = null
        onShareRequested = null
        job?.cancel()
        job = null
        onSendStatus = null
        onReloadRequested = null
        onItemAction = null
    }

    fun retryComments() {
        requestComments()
    }

    /**
     * A comment together with its position in the depth-first flattened list.
     */
    private inner class ItemPosition(
        val item: Comment,
        val index: Int
    )

    // Walks the comment tree depth-first, counting positions as shown in the list
    private fun findCommentById(id: String): ItemPosition? {
        /**
         * Children are pushed to the front of the work list, so each parent is followed by its
         * whole subtree: for [A(B, C), D] the indexes are A 0, B 1, C 2, D 3. Returns null when
         * nothing is loaded or the id is absent.
         */
        val items = commentsEvent.value ?: return null

        var nodeItems = items.toMutableList()
        var index = 0
        while (nodeItems.isNotEmpty()) {
            val node = nodeItems.removeFirst()
            if (node.id == id) {
                return ItemPosition(node, index)
            }
            if (node.children.isNotEmpty()) {
                nodeItems.addAll(0, node.children)
            }
            index++
        }
        return null
    }

    /**
     * Inverse of findCommentById, using the same pre-order walk to return the node at the given
     * flattened index; with [A(B, C), D], index 2 gives C. An index past the last node throws.
     */
    private fun findCommentByIndex(index: Int, items: List<Comment>): Comment {
        var nodeItems = items.toMutableList()
        var i = 0
        while (nodeItems.isNotEmpty()) {
            val node = nodeItems.removeAt(0)
            if (i == index) {
                return node
            }
            if (node.children.isNotEmpty()) {
                nodeItems.addAll(0, node.children)
            }
            i++
        }
        throw RuntimeException("Item NOT found for index=$index, count=${items.size}")
    }

    /**
     * Same walk, matching by id rather than by equality; it throws when the comment is not in the
     * tree.
     */
    internal fun indexOfComment(comment: Comment, items: List<Comment>): Int {
        var nodeItems = items.toMutableList()
        var index = 0
        while (nodeItems.isNotEmpty()) {
            val node = nodeItems.removeAt(0)
            if (comment.id == node.id) {
                return index
            }
            if (node.children.isNotEmpty()) {
                nodeItems.addAll(0, node.children)
            }
            index++
        }
        throw RuntimeException("Item NOT found hex=${comment.id}, count=${items.size}")

    }

    /**
     * Runs after a Google token sign-in to refresh moderator status for the current landscape.
     * Like the other private coroutine classes, it implements a suspend function type so that an
     * instance can be passed as the block to withContext.
     */
    private class SignInWithGoogleCoroutine(private val viewModel: CommentsViewModel) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            viewModel.repository.updateModeratorStatus(viewModel.landscapeId)
        }
    }

    /**
     * Returns the repository's Commenter for the id token, or null, which signInWithGoogleToken
     * treats as a failed sign-in.
     */
    private class SignInWithGoogleResponseCoroutine(
        private val viewModel: CommentsViewModel,
        private val idToken: String
    ) : suspend (CoroutineScope) -> Commenter? {
        override suspend fun invoke(scope: CoroutineScope): Commenter? = viewModel.repository.signInWithGoogleToken(idToken)
    }

    /**
     * Posts the text as a reply by passing the parent's id to the repository's postComment for the
     * current landscape.
     */
    private class SendReplyCoroutine(
        private val viewModel: CommentsViewModel,
        private val editorText: String,
        private val comment: Comment
    ) : suspend (CoroutineScope) -> Comment? {
        override suspend fun invoke(scope: CoroutineScope): Comment? =
            viewModel.repository.postComment(viewModel.landscapeId, editorText, comment.id)
    }

    /**
     * Installed on the Google sign-in scope. On any exception it prints the trace and resets the
     * sending and commenting flags, leaving signedInState and userInfo as they were.
     */
    class SendReplyErrorHandler(
        key: CoroutineExceptionHandler.Key,
        private val viewModel: CommentsViewModel
    ): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, throwable: Throwable) {
            throwable.printStackTrace()
            viewModel.sendingEvent.value = false
            viewModel.commentingAllowed.value = false
        }
    }

    /**
     * Installed on the Huawei sign-in scope. Besides resetting the flags, it signs out of the
     * repository and reports a translated error through onBlockResult.
     */
    class SignInWithGoogleErrorHandler(
        key: CoroutineExceptionHandler.Key,
        private val viewModel: CommentsViewModel
    ): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, throwable: Throwable) {
            throwable.printStackTrace()
            viewModel.sendingEvent.value = false
            viewModel.commentingAllowed.value = false
            viewModel.repository.signOut()
            viewModel.onBlockResult?.invoke(ErrorMessage(Localizer.translate("Error"), false))
        }
    }
}
