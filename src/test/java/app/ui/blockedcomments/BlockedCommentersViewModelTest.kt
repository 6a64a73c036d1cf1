package app.ui.blockedcomments

import stubs.waitUntil
import android.os.Handler
import android.os.Looper
import app.commento.CommentoWebClient
import app.core.AppHolder
import app.debug2.Localizer
import comments2.CommentsViewModel
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import java.util.UUID

/**
 * The blocked accounts screen's job through its view model, against the comment service's
 * stand-in: a commenter blocked from the comments is listed there, and unblocking drops it.
 */
@RunWith(RobolectricTestRunner::class)
class BlockedCommentersViewModelTest {

    @Test
    fun unblockedCommenterLeavesTheList() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        Localizer.systemLocale = "en"
        Localizer.locale = "en"
        val run = UUID.randomUUID().toString().take(8)
        val landscapeId = "test-$run"
        val bob = "bob-$run"
        val client = CommentoWebClient()
        val bobToken = checkNotNull(checkNotNull(client.newToken()).token)
        check(client.callback(bobToken, bob))
        checkNotNull(client.postComment(bobToken, "/l/$landscapeId", "bob's", "root"))

        // alice signs in on the comments screen and blocks bob there
        val comments = CommentsViewModel(RuntimeEnvironment.getApplication())
        comments.landscapeId = landscapeId
        comments.onSignInSuccess("alice-$run")
        waitUntil { comments.signedInLiveData.value == true && comments.commentsEvent.value?.size == 1 }
        var blocked = false
        comments.onBlockResult = { blocked = true }
        comments.onBlockUserConfirmed(0)
        waitUntil { blocked }

        val viewModel = BlockedCommentersViewModel()
        viewModel.reload()
        waitUntil { viewModel.state.value.isSuccess }
        assertEquals(listOf(bob), viewModel.state.value.data!!.map { it.name })

        var done = false
        viewModel.changeListener = { if (it.done) done = true }
        viewModel.onUnblockClick(0)
        waitUntil { done }
        // the service no longer lists bob as blocked
        val reopened = BlockedCommentersViewModel()
        reopened.reload()
        waitUntil { reopened.state.value.isSuccess }
        assertEquals(emptyList<String>(), reopened.state.value.data!!.map { it.name })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/comments/server.py", 8711)
    }
}
