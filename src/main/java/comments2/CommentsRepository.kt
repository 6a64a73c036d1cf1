/*
 * Keeps an in-memory cache of one landscape's comment tree and the signed-in commenter, backed by
 * a web comment client and a private preferences file. The fetch methods replace the cached roots
 * and set the total count; paging appends further roots, and the sub-tree methods graft replies
 * onto existing nodes. Post and delete then change that cached tree in place. The commenter token
 * stored in preferences gates every signed-in call, so a sign-in method or loadCommenter must run
 * before postComment. pageSize depends on whether a fetch has happened and on the last known
 * count.
 */
package comments2

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import app.commento.CommentoWebClient
import app.core.AppHolder
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.prompt.Log2
import account.Commenter
import commentoapi.CommentListResponse
import rs.lib.mp.json.JsonHelpers

class CommentsRepository() {
    /**
     * Lives on the companion so that instance members can reach the same preferences file and
     * token without an instance.
     */
    companion object PrefsAccess {
        private fun loadPrefs(): SharedPreferences {
            return AppHolder.context.getSharedPreferences("comments_repo_prefs", Context.MODE_PRIVATE)
        }

        /**
         * Null means signed out; every signed-in request starts by reading this, and sign-in is
         * the only place that writes it.
         */
        fun getCommenterToken(): String? {
            return loadPrefs().getString("commenterToken", null)
        }
    }

    private val apiClient: CommentoWebClient by lazy { CommentoWebClient() }

    /**
     * Held only in memory; sign-in and loadCommenter set it, and postComment requires it to be
     * non-null.
     */
    var commenter: Commenter? = null

    /**
     * Read from and written to preferences on every access, so the value survives restarts and is
     * never cached in a field.
     */
    var customName: String?
        get() = loadPrefs().getString("customName", null)
        set(value) {
            Log2.log("CommentsRepository", "setting customName $value")
            loadPrefs().edit().putString("customName", value).apply()
        }

    /**
     * Gives 50 before any fetch, 0 once a fetch returned no comments, and otherwise the smaller of
     * 50 and the count, e.g. a count of 12 gives 12.
     */
    val pageSize: Int
        get() {
            if (commentCounter.count == 0 && hasFetched) {
                return 0
            }
            if (!hasFetched) {
                return 50
            }
            return min(50, commentCounter.count)
        }

    /**
     * Holds the root comments only; replies hang off each root's children.
     */
    var comments: MutableList<Comment> = mutableListOf()
        private set

    val commentCounter = CommentCounter()
    /**
     * Set by the fetch methods; until then pageSize assumes a full page of 50.
     */
    private var hasFetched: Boolean = false

    /**
     * When true, the fetch methods build sample data instead of calling the web client.
     */
    private var testMode: Boolean = false

    /**
     * Clears the stored token, its timestamp and the cached commenter JSON, but leaves the
     * commenter field and customName as they are.
     */
    fun signOut() {
        Log2.log("CommentsRepository", "signOut")
        loadPrefs().edit()
            .remove("commenterToken")
            .remove("commenterTokenGmt")
            .remove("commenter")
            .apply()
        commentCounter.moderator = false
    }

    fun isSignedIn(): Boolean {
        return loadPrefs().getString("commenterToken", null) != null
    }

    /**
     * Fetches a single root comment only to read the moderator flag from the response; it does
     * nothing without a token or a response.
     */
    fun updateModeratorStatus(landscapeId: String) {
        Log2.log("CommentsRepository", "updateModeratorStatus: $landscapeId")
        val token = getCommenterToken() ?: return
        val resp = apiClient.rootCommentList(
            token = token,
            path = "/l/" + landscapeId,
            page = 1,
            pageSize = 1
        ) ?: return
        Log2.log("CommentsRepository", "updateModeratorStatus: isModerator=${resp.moderator}")
        commentCounter.moderator = resp.moderator
    }

    /**
     * customName is stored only after the server reports success, so a failed call leaves the
     * local name unchanged.
     */
    fun updateProfileName(name: String): Boolean {
        Logger.log("CommentsRepository", "updateProfileName: $name")
        val token = getCommenterToken() ?: return false
        val resp = apiClient.updateName(token, name) ?: return false
        Log2.log("CommentsRepository", "updateProfileName: success=${resp.success}")
        if (resp.success) {
            customName = name
            return true
        }
        return false
    }

    fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
        Log2.log("CommentsRepository", "blockCommenter: comment=$commentHex")
        val token = getCommenterToken() ?: return false
        val resp = apiClient.blockCommenter(token, commenterHex, commentHex) ?: return false
        return resp.success
    }

    /**
     * Builds a local parent with fixed fields, used only by the sample-data path.
     */
    fun createSampleParent(): Comment {
        val parent = Comment();parent.createdAt=System.currentTimeMillis();parent.id = "parent 1";parent.author = Commenter(name ="Author ${parent.id}");parent.likeCount = 1;parent.text = "Message from ${parent.author}"
        return parent
    }

    /**
     * Children are attached to the parent, not added to the result, so the returned list holds
     * just the parent; with pageSize 50 the loop adds children 1 to 48.
     */
    fun createSampleReplies(parentItem: Comment): List<Comment> {
        val result: MutableList<Comment> = mutableListOf()
        result.add(parentItem)
        for (i in 1 until pageSize-1) {
            val child = Comment(); child.createdAt=System.currentTimeMillis();child.id = "child $i";child.depth = parentItem.depth+1;child.parentId = parentItem.id;child.author = Commenter(name ="Author ${child.id}");child.likeCount = 1;child.text = "Reply message $i"
            parentItem.addChild(child)
        }
        return result
    }

    /**
     * Returns false when there is no token, no response or a failed response; the comment count
     * drops only on success.
     */
    suspend fun deleteComment(hex: String): Boolean {
        Log2.log("CommentsRepository", "deleteComment: $hex")
        val resp = withContext(Dispatchers.IO) {
            // With no token the block yields null, so no request is sent but the local removal
            // below still runs.
            val token = getCommenterToken() ?: return@withContext null
            apiClient.deleteComment(token, hex)
        }
        // Remove from local cache regardless of outcome
        for (comment in comments) {
            if (comment.id == hex) {
                comments.remove(comment)
                // Breaking right after the remove ends the loop before the iterator advances past
                // the changed list.
                break
            }
            if (removeChildComment(comment, hex)) {
                break
            }
        }
        // Failures go to the crash reporter only in debug builds outside test mode.
        val success = resp?.let {
            if (!it.success && BuildConfig.debug && !BuildConfig.testMode) {
                CrashReporter.setStringKey("message", it.error)
                CrashReporter.setStringKey("hex", hex)
                CrashReporter.recordException(RuntimeException("Error deleting comment"))
            }
            it.success
        } ?: false
        if (success) commentCounter.count -= 1
        return success
    }

    /**
     * Builds the tree with the current commenter set on the builder and returns only its root
     * items.
     */
    private fun convertCommentList(resp: CommentListResponse): List<Comment> {
        val treeBuilder = CommentTreeBuilder()
        treeBuilder.commenter = this.commenter;    Logger.log("CommentsRepository", "convertCommentListResponse: ${resp.comments.size} comments");    var start = TimeUtils.currentTimeMillis()
        val roots = treeBuilder.buildTree(resp.comments, resp.users)
        Logger.log("CommentsRepository", "convertCommentListResponse: ${roots.size} root items");    Logger.log("CommentsRepository", "convertCommentListResponse: finished after ${((TimeUtils.currentTimeMillis() - start) / 1000f)} ms");    return roots
    }

    /**
     * Searches depth-first and stops at the first match; the parent's children are replaced by a
     * copy without the match rather than edited in place.
     */
    private fun removeChildComment(item: Comment, hex: String): Boolean {
        for (child in item.children) {
            if (child.id == hex) {
                val newItems = ArrayList<Comment>(item.children)
                newItems.remove(child)
                item.children = newItems
                return true
            } else {
                if (child.children.isNotEmpty()) {
                    if (removeChildComment(child, hex)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Searches each root, then all of its descendants, before moving to the next root, and returns
     * the first comment whose id matches.
     */
    private fun findComment(id: String): Comment? {
        for(comment in comments) {
            if (id == comment.id) return comment
            val child = findChildComment(comment, id)
            if(child != null) return child
        }
        return null
    }

    private fun findChildComment(item: Comment, id: String): Comment? {
        for (child in item.children) {
            if (id == child.id) return child
            if (child.children.isNotEmpty()) {
                val found = findChildComment(child, id)
                if (found != null) return found
            }
        }
        return null
    }

    @SuppressLint("ApplySharedPref")
    fun postComment(landscapeId: String, text: String, replyToHex: String?=null): Comment? {
        Log2.log("CommentsRepository", "postComment: $landscapeId")
        val parentHex = replyToHex ?: "root"
        val token = checkNotNull(getCommenterToken())
        val resp = apiClient.postComment(token, "/l/$landscapeId", text, parentHex) ?: return null
        if (!resp.success) {
            Log2.log("CommentsRepository", "postComment: removing saved token")
            // A failed post drops only the token, so isSignedIn turns false while the cached
            // commenter JSON stays.
            loadPrefs().edit().remove("commenterToken").apply()
            return null
        }

        val postedBy = checkNotNull(this.commenter)
        val treeBuilder = CommentTreeBuilder()
        treeBuilder.commenter = postedBy
        val result = treeBuilder.createResponse(postedBy, resp)
        result.moderator = commentCounter.moderator
        Log2.log("CommentsRepository", "postComment: added comment ${resp.id}")
        // Replies are attached under their cached parent and leave the count alone; root posts
        // raise the count and go to the front of the cache.
        return if (replyToHex!=null) {
            val replyTarget = checkNotNull(findComment(replyToHex))
            replyTarget.addChild(result)
            result
        } else {
            commentCounter.count += 1
            comments.add(0, result)
            result
        }
    }

    /**
     * Loads the thread around one comment and replaces the cache with it.
     */
    fun requestCommentTree(landscapeId: String, commentHex: String): List<Comment>? {
        Log2.log("CommentsRepository", "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")

        val resultList = if (testMode) {
            val parent = createSampleParent()
            commentCounter.count = pageSize
            createSampleReplies(parent)
        } else {
            val resp = apiClient.requestContext(commentHex) ?: return null
            // If the comment's parent is "root", the comment is itself a root, so its own sub-tree
            // is fetched; otherwise the parent's sub-tree is fetched to include its siblings.
            val parentHex = if ("root" != resp.parentId) resp.parentId else commentHex
            val commenterToken = getCommenterToken() ?: "anonymous"
            val listResp = apiClient.subTreeCommentList(commenterToken, "/l/$landscapeId", parentHex) ?: return null
            // The moderator flag is taken from the response only while a commenter is known, so
            // anonymous reads keep the earlier flag.
            if (this.commenter != null) commentCounter.moderator = listResp.moderator
            commentCounter.count = listResp.count
            convertCommentList(listResp)
        }

        this.comments = ArrayList(resultList)
        this.hasFetched = true
        return this.comments
    }

    /**
     * Returns null without a token; otherwise prefers the commenter JSON saved in preferences and
     * fetches the profile only when none is saved.
     */
    fun loadCommenter(): Commenter? {
        val token = getCommenterToken() ?: return null
        val data = loadPrefs().getString("commenter", null)
        val userInfo = run {
            if (data == null) {
                val fetchedUserInfo = apiClient.getSelf(token)
                val fetchedCommenter = fetchedUserInfo?.commenter
                if (fetchedCommenter != null) {
                    this.commenter = fetchedCommenter
                    val json = fetchedCommenter.toJson()
                    loadPrefs().edit().putString("commenter", json).apply()
                }
                // If the fetch fails this falls back to whatever commenter was already in memory,
                // which may be null.
                this.commenter
            } else {
                val content = JsonHelpers.parseJson(data)
                Commenter.fromJson(content)
            }
        }
        this.commenter = userInfo
        return userInfo
    }

    /**
     * Fetches page 1 of root comments, anonymously when signed out, and replaces the whole cache
     * with it.
     */
    fun requestComments(landscapeId: String): List<Comment>? {
        Log2.log("CommentsRepository", "requestComments: landscape=$landscapeId, pageSize=$pageSize")
        val resultComments: List<Comment>
        if (testMode) {
            val parent = this.createSampleParent()
            this.commentCounter.count = this.pageSize
            resultComments = this.createSampleReplies(parent)
        } else {
            val commenterToken = getCommenterToken() ?: "anonymous"
            // pageSize is read before the count is updated, so the first call asks for 50 and
            // later calls ask for at most the last count.
            val listResp = apiClient.rootCommentList(commenterToken, "/l/"+landscapeId, page = 1, pageSize = pageSize) ?: return null
            if (this.commenter != null) this.commentCounter.moderator = listResp.moderator
            this.commentCounter.count = listResp.count
            resultComments = convertCommentList(listResp)
        }

        this.comments = ArrayList<Comment>(resultComments)
        this.hasFetched = true
        return this.comments
    }

    fun requestCommentsWithPaging(landscapeId: String): List<Comment>? {
        // Derives the next page from how many roots are cached, e.g. 50 cached with pageSize 50
        // gives page 2.
        val pageNo = (comments.size / pageSize) + 1
        Log2.log("CommentsRepository", "requestCommentsWithPaging: landscape=$landscapeId, page=$pageNo, size=$pageSize")
        val resp = apiClient.rootCommentList("anonymous", "/l/" + landscapeId, page = pageNo, pageSize = pageSize) ?: return null
        commentCounter.count = resp.count
        val list = convertCommentList(resp)
        // Both the cache and the new page must be non-empty here; the check, which uses Comment's
        // equals, throws if the new page ends with the same comment as the cache.
        check(this.comments[this.comments.size - 1] != list[list.size - 1])
        this.comments.addAll(list)
        Log2.log("CommentsRepository", "requestCommentsWithPaging: total cached items count=${this.comments.size} of ${commentCounter.count}")
        return list
    }

    /**
     * Replaces parentItem's children with a freshly fetched sub-tree and returns the builder's
     * one-element list rather than the children.
     */
    fun requestSubTree(landscapeId: String, parentItem: Comment): List<Comment>? {
        Log2.log("CommentsRepository", "requestSubTree: landscape=$landscapeId, parent=${parentItem.id}");    val rootId = parentItem.id
        val resp = apiClient.subTreeCommentList("anonymouse", "/l/" + landscapeId, rootId) ?: return null
        val treeBuilder = CommentTreeBuilder()
        treeBuilder.commenter = this.commenter;    val result1 = treeBuilder.buildReplies(parentItem, resp.comments, resp.users)
        // buildReplies must yield exactly one root, the parent, whose children are copied onto
        // parentItem.
        check(result1.size == 1)
        val children = result1.single().children
        parentItem.children = children
        return result1
    }

    /**
     * Runs new token, callback with the external access token, then profile fetch on a fresh
     * client; any failing step returns null and stores nothing.
     */
    fun signInWithGoogleToken(accessToken: String): Commenter? {
        Log2.log("CommentsRepository", "signInWithGoogleToken")
        val client = CommentoWebClient()
        val tokenResp = client.newToken() ?: return null
        if (!tokenResp.success) return null
        val token = tokenResp.token ?: return null
        val callbackOk = client.callback(token, accessToken)
        if (!callbackOk) return null
        val userInfo = client.getSelf(token) ?: return null
        val userData = userInfo.commenter ?: return null
        val json = userData.toJson()
        // The token, its timestamp and the profile JSON are saved together, only after the profile
        // has been fetched.
        loadPrefs().edit()
            .putString("commenterToken", token)
            .putLong("commenterTokenGmt", TimeUtils.currentTimeMillis())
            .putString("commenter", json)
            .apply()
        this.commenter = userInfo.commenter
        return userInfo.commenter
    }

    /**
     * Follows the same steps as the other sign-in, but checks the callback's response object and
     * logs its error on failure.
     */
    fun signInWithHuaweiTokenAndName(token: String): Commenter? {
        Log2.log("CommentsRepository", "signInWithHuaweiTokenAndName")
        val client = CommentoWebClient()
        val tokenResp = client.newToken() ?: return null
        if (!tokenResp.success) return null
        val bearer = tokenResp.token ?: return null
        val resp = client.huaweiCallback(bearer, token) ?: return null
        if (!resp.success) {
            Log2.log("CommentsRepository", "signInWithHuaweiTokenAndName: error=${resp.error}")
            return null
        }
        val userInfo = client.getSelf(bearer) ?: return null
        val userData = userInfo.commenter ?: return null
        val json = userData.toJson()
        loadPrefs().edit()
            .putString("commenterToken", bearer)
            .putLong("commenterTokenGmt", TimeUtils.currentTimeMillis())
            .putString("commenter", json)
            .apply()
        this.commenter = userData
        return userInfo.commenter
    }
}
