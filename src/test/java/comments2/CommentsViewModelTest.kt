/*
 * Drives CommentsViewModel against the comments server started on port 8711. Results arrive in
 * LiveData and callbacks, so each step waits through waitUntil, which idles the main looper until
 * a condition holds or 20 seconds pass. Each test gets a fresh view model bound to a landscape id
 * unique to the test instance, and other accounts post straight through CommentoWebClient.
 * retryComments requests the first page again, so that changes made on the server show up in
 * commentsEvent.
 */
package comments2

import android.os.Handler
import android.os.Looper
import app.commento.CommentoWebClient
import app.core.AppHolder
import app.debug2.Localizer
import common.ErrorMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import java.util.UUID

/**
 * The comments screen's jobs through its view model, against the comment service's stand-in
 * (stubs/comments/server.py, started here on the port that the setting comments_api_url names).
 */
@RunWith(RobolectricTestRunner::class)
class CommentsViewModelTest {
    /**
     * Created in setUp for each test, after the thread controller and locale are set.
     */
    private lateinit var viewModel: CommentsViewModel
    /**
     * The random suffix keeps this test's landscape and accounts apart from any earlier ones on
     * the same server.
     */
    private val run = UUID.randomUUID().toString().take(8)
    private val landscapeId = "test-$run"
    // the stand-in keeps its accounts, so each test signs in accounts of its own
    private val alice = "alice-$run"
    private val bob = "bob-$run"

    @Before
    fun setUp() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        viewModel = CommentsViewModel(RuntimeEnvironment.getApplication())
        // The landscape id must be set before load, since it names the comments to fetch.
        viewModel.landscapeId = landscapeId
    }

    @Test
    fun postedCommentIsListedPagedAndDeleted() {
        val bobToken = signInAs(bob)
        // 51 comments is one more than the 50 on a page, so the second page holds exactly one.
        for (i in 1..51) checkNotNull(CommentoWebClient().postComment(bobToken, "/l/$landscapeId", "comment $i", "root"))

        viewModel.load()
        waitUntil { viewModel.commentsEvent.value?.size == 50 }
        assertEquals("comment 51", viewModel.commentsEvent.value!!.first().text)

        // seeing the last item of the first page loads the second one
        viewModel.onCommentItemShown(viewModel.commentsEvent.value!!.last())
        // 50 + 1 = 51 once the second page has been appended.
        waitUntil { viewModel.commentsEvent.value?.size == 51 }
        assertEquals("comment 1", viewModel.commentsEvent.value!!.last().text)

        signInViewModel(alice)
        var posted: Comment? = null
        // The callback receives the posted comment as its second argument; the first is ignored.
        viewModel.onReplyAdded = { _, comment -> posted = comment }
        viewModel.postComment("hello from alice")
        waitUntil { posted != null }
        // This requests the first page again; the wait holds until the new comment leads it.
        viewModel.retryComments()
        waitUntil { viewModel.commentsEvent.value?.firstOrNull()?.id == posted!!.id }
        assertEquals(alice, viewModel.commentsEvent.value!!.first().author.name)
        // The view model's own post raises the count from 51 to 52.
        assertEquals(52, viewModel.commentPolicy.count)

        viewModel.onDeleteConfirmed(posted!!)
        // The count going back to 51 shows that the delete went through before the list is
        // requested again.
        waitUntil { viewModel.commentPolicy.count == 51 }
        viewModel.retryComments()
        // After the reload, the newest comment is the last of the original 51 again.
        waitUntil { viewModel.commentsEvent.value?.firstOrNull()?.text == "comment 51" }
        assertFalse(viewModel.commentsEvent.value!!.any { it.id == posted!!.id })
    }

    @Test
    fun deletingAnotherCommentersCommentFailsAndKeepsIt() {
        val bobToken = signInAs(bob)
        checkNotNull(CommentoWebClient().postComment(bobToken, "/l/$landscapeId", "bob's", "root"))
        signInViewModel(alice)
        // No load call is made here; the wait covers the list arriving after sign-in.
        waitUntil { viewModel.commentsEvent.value?.size == 1 }
        var error: ErrorMessage? = null
        // A failed delete reports through onBlockResult, the same callback that blocking uses.
        viewModel.onBlockResult = { error = it }

        viewModel.onDeleteConfirmed(viewModel.commentsEvent.value!!.first())
        waitUntil { error != null }
        // The reload confirms that the server still has the comment.
        viewModel.retryComments()
        waitUntil { viewModel.commentsEvent.value?.size == 1 }
        assertEquals("bob's", viewModel.commentsEvent.value!!.first().text)
    }

    @Test
    fun blockedCommenterDropsOutOfTheList() {
        val bobToken = signInAs(bob)
        val carolToken = signInAs("carol-$run")
        checkNotNull(CommentoWebClient().postComment(bobToken, "/l/$landscapeId", "bob's", "root"))
        checkNotNull(CommentoWebClient().postComment(carolToken, "/l/$landscapeId", "carol's", "root"))
        signInViewModel(alice)
        waitUntil { viewModel.commentsEvent.value?.size == 2 }
        var message: ErrorMessage? = null
        viewModel.onBlockResult = { message = it }

        val bobsIndex = viewModel.commentsEvent.value!!.indexOfFirst { it.author.name == bob }
        // onBlockUserConfirmed takes a position in the shown list, not a comment or an author id.
        viewModel.onBlockUserConfirmed(bobsIndex)
        // Both the result message and the list losing the blocked author's comment are awaited
        // together.
        waitUntil { message != null && viewModel.commentsEvent.value?.size == 1 }
        // The message begins with the blocked account's name.
        assertTrue(message!!.message.startsWith("$bob blocked"))
        assertEquals("carol's", viewModel.commentsEvent.value!!.single().text)
    }

    /** Signs the view model in through the stand-in sign-in, as the add-comment screen does. */
    private fun signInViewModel(account: String) {
        // The account name goes in as the sign-in result; the wait holds until the view model
        // reports that it is signed in.
        viewModel.onSignInSuccess(account)
        waitUntil { viewModel.signedInLiveData.value == true }
    }

    /** A commenter token of another account, signed in straight at the service. */
    private fun signInAs(account: String): String {
        // A new token is bound to the account through callback; check fails the test if the server
        // refuses it.
        val client = CommentoWebClient()
        val token = checkNotNull(checkNotNull(client.newToken()).token)
        check(client.callback(token, account))
        return token
    }

    /**
     * The loop idles the main looper and sleeps 10 ms per round; on timeout the message carries
     * the current comments to show what was loaded.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out, comments: " + viewModel.commentsEvent.value }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        /**
         * The port must match the one that comments_api_url names.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/comments/server.py", 8711)
    }
}
