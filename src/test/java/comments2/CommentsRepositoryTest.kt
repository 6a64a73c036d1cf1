/*
 * Posts comments on a landscape id unique to each test instance, with other accounts posting
 * straight through CommentoWebClient. The repository is then signed in and its listing, paging,
 * comment count, delete and block are checked. Random suffixes keep landscape and account names
 * apart from earlier tests on the same server process, which keeps its accounts. setUp fixes the
 * Localizer locale to English and creates a fresh CommentsRepository for each test, so no
 * signed-in state carries from one test to the next.
 */
package comments2

import app.commento.CommentoWebClient
import app.core.AppHolder
import app.debug2.Localizer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import stubs.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/**
 * The comments' jobs through their repository and the comment service's client, against the
 * service's stand-in (stubs/comments/server.py, started here on the port that the setting
 * comments_api_url names).
 */
@RunWith(RobolectricTestRunner::class)
class CommentsRepositoryTest {
    /**
     * These are the first 8 characters of a random UUID, new for each test because JUnit creates
     * one instance per test method.
     */
    private val run = UUID.randomUUID().toString().take(8)
    private val landscapeId = "test-$run"
    // the stand-in keeps its accounts, so each test signs in accounts of its own
    private val alice = "alice-$run"
    private val bob = "bob-$run"
    private lateinit var repository: CommentsRepository

    @Before
    fun setUp() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        repository = CommentsRepository()
    }

    @Test
    fun postedCommentIsListedPagedAndDeleted() {
        val bobToken = signInAs(bob)
        // 51 comments is one more than the first page holds, so exactly one is left for the second
        // page.
        for (i in 1..51) checkNotNull(CommentoWebClient().postComment(bobToken, "/l/$landscapeId", "comment $i", "root"))

        val firstPage = checkNotNull(repository.requestComments(landscapeId))
        // The first page holds 50 comments, newest first, so the last one posted leads.
        assertEquals(50, firstPage.size)
        assertEquals("comment 51", firstPage.first().text)
        // The counter gives the total on the server, 51, not the page size.
        assertEquals(51, repository.commentCounter.count)
        // The paged request returns only the next page, while repository.comments accumulates both
        // pages: 50 + 1 = 51.
        val secondPage = checkNotNull(repository.requestCommentsWithPaging(landscapeId))
        assertEquals(listOf("comment 1"), secondPage.map { it.text })
        assertEquals(51, repository.comments.size)

        // Signing in with the account name as the token makes the repository's own posts come from
        // that account.
        assertEquals(alice, checkNotNull(repository.signInWithGoogleToken(alice)).name)
        val posted = checkNotNull(repository.postComment(landscapeId, "hello from alice"))
        // The repository's own post raises the count to 51 + 1 = 52.
        assertEquals(52, repository.commentCounter.count)
        val listed = checkNotNull(repository.requestComments(landscapeId)).first()
        assertEquals(posted.id, listed.id)
        assertEquals(alice, listed.author.name)

        // deleteComment suspends, so runBlocking waits for its result on the test thread.
        assertTrue(runBlocking { repository.deleteComment(posted.id) })
        assertFalse(checkNotNull(repository.requestComments(landscapeId)).any { it.id == posted.id })
    }

    @Test
    fun anotherCommentersCommentIsNotDeleted() {
        val bobToken = signInAs(bob)
        checkNotNull(CommentoWebClient().postComment(bobToken, "/l/$landscapeId", "bob's", "root"))
        checkNotNull(repository.signInWithGoogleToken(alice))
        val bobs = checkNotNull(repository.requestComments(landscapeId)).single()

        // The repository is signed in as a different account from the author, so the delete
        // returns false and the comment stays listed.
        assertFalse(runBlocking { repository.deleteComment(bobs.id) })
        assertEquals("bob's", checkNotNull(repository.requestComments(landscapeId)).single().text)
    }

    @Test
    fun blockedCommenterDropsOutOfTheList() {
        checkNotNull(CommentoWebClient().postComment(signInAs(bob), "/l/$landscapeId", "bob's", "root"))
        checkNotNull(CommentoWebClient().postComment(signInAs("carol-$run"), "/l/$landscapeId", "carol's", "root"))
        checkNotNull(repository.signInWithGoogleToken(alice))
        val bobs = checkNotNull(repository.requestComments(landscapeId)).single { it.author.name == bob }

        // Blocking takes the author's id and one of their comment ids; afterwards every comment by
        // that author is gone from the list, leaving only the third account's comment.
        assertTrue(repository.blockCommenter(bobs.author.id, bobs.id))
        assertEquals(listOf("carol's"), checkNotNull(repository.requestComments(landscapeId)).map { it.text })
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

    companion object {
        /**
         * Must match the port that the comments_api_url setting names.
         */
        private const val PORT = 8711

        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/comments/server.py", PORT)
    }
}
