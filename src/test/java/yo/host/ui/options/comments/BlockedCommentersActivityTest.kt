package yo.host.ui.options.comments

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.commento.CommentoWebClient
import app.debug2.Localizer
import app.ui.blockedcomments.BlockedCommentersViewModel
import comments2.CommentsViewModel
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StandInServer
import stubs.StartsApp
import stubs.startProviders
import stubs.pumpUntil
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication
import java.util.UUID

/**
 * The blocked accounts screen, opened as the advanced settings open it, against the comment
 * service's stand-in: a commenter blocked from the comments is listed there, and its Unblock
 * button drops it from the list and from the service's blocked accounts.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class BlockedCommentersActivityTest {

    @Test
    fun unblockedCommenterLeavesTheList() {
        startProviders()
        // the host's locale manager sets the language once the strings load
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

        val activity = Robolectric.buildActivity(BlockedCommentersActivity::class.java).setup().get()
        pumpUntil { activity.isReady }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        fun row() = list.run { measure(0, 0); layout(0, 0, 1000, 2000); findViewHolderForAdapterPosition(0)?.itemView }
        waitUntil { row()?.findViewById<TextView>(R.id.text)?.text == bob }
        checkNotNull(row()).findViewById<Button>(R.id.button).performClick()
        waitUntil { list.adapter!!.itemCount == 0 }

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
