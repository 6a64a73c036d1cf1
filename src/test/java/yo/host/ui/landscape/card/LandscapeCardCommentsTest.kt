package yo.host.ui.landscape.card

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.commento.CommentoWebClient
import comments2.CommentsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import stubs.StartsApp
import stubs.pumpUntil
import stubs.startMainScreen
import stubs.tap
import stubs.tapForMenu
import stubs.viewTree
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.options.comments.BlockedCommentersActivity
import java.util.UUID

/**
 * The comments of a landscape on its card, opened from the organizer as a user does, against the
 * comment service's stand-in (stubs/comments/server.py): the stand-in's comments are listed; a
 * blank comment can't be sent; a comment asks for the sign-in first, then reaches the service and
 * shows; a reply, a report and a block go through a row's menu, and the blocked commenter is
 * listed in the blocked accounts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class LandscapeCardCommentsTest {
    @Test
    fun commentsOfTheCardReachTheServiceAndShow() {
        val controller = startMainScreen()
        // bob has commented on the town (the service's own stand-in sign-in names the account)
        val run = UUID.randomUUID().toString().take(8)
        val bob = "bob-$run"
        val client = CommentoWebClient()
        val bobToken = checkNotNull(checkNotNull(client.newToken()).token)
        check(client.callback(bobToken, bob))
        checkNotNull(client.postComment(bobToken, "/l/town", "bob's view $run", "root"))

        val card = openLandscapeCard(controller, "Town").second
        fun row(text: String) = viewTree(card.window.decorView).firstOrNull { it is TextView && it.id == R.id.text && it.text.toString() == text }?.parent as android.view.View?
        pumpUntil { row("bob's view $run") != null }

        // a blank comment can't be sent
        val editor = card.findViewById<EditText>(R.id.editor)
        val send = card.findViewById<android.view.View>(R.id.new_comment_edit_container).findViewById<Button>(R.id.button)
        editor.setText("   ")
        tap(send)
        assertNull(shadowOf(card).peekNextStartedActivityForResult())

        // a comment: the sign-in first, then it shows on top
        editor.setText("hello from the card $run")
        tap(send)
        pumpUntil { shadowOf(card).peekNextStartedActivityForResult() != null }
        val signIn = shadowOf(card).nextStartedActivityForResult
        assertEquals("signin.SIGN_IN", signIn.intent.action)
        shadowOf(card).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent)
        pumpUntil { row("hello from the card $run") != null }
        assertEquals("", editor.text.toString())

        // a reply from bob's row menu shows under bob's comment and reaches the service
        fun rowMenu(text: String, item: String) {
            tap(viewTree(tapForMenu(row(text)!!)).first { it is TextView && it.text == item }, afterMs = 1000)
        }
        rowMenu("bob's view $run", "Reply")
        val replyBox = card.findViewById<android.view.ViewGroup>(R.id.send_fragment)
        pumpUntil { replyBox.isShown }
        viewTree(replyBox).filterIsInstance<EditText>().first().setText("a reply $run")
        tap(viewTree(replyBox).first { it is Button })
        pumpUntil { row("a reply $run") != null }
        assertTrue(row("a reply $run")!!.paddingStart > row("bob's view $run")!!.paddingStart)
        val bobs = CommentsRepository().requestComments("town")!!.first { it.text.toString() == "bob's view $run" }
        assertEquals(listOf("a reply $run"), bobs.children.map { it.text.toString() })

        // a report from bob's row menu: a mail about the comment
        rowMenu("bob's view $run", "Report")
        pumpUntil { shadowOf(card).peekNextStartedActivity() != null }
        val report = shadowOf(card).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, report.action)
        assertEquals("Bad comment", report.getStringExtra(Intent.EXTRA_SUBJECT))

        // a block from bob's row menu, confirmed: bob's comments leave the list while the user's own
        // stays, and the blocked accounts list bob. The block empties the list before its reload, so
        // the wait is for the reloaded list (a comment row shown again), not for bob's row alone.
        rowMenu("bob's view $run", "Block $bob")
        pumpUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        pumpUntil { row("bob's view $run") == null && viewTree(card.window.decorView).any { it is TextView && it.id == R.id.text } }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("$bob blocked"))
        assertFalse(row("hello from the card $run") == null)
        val blocked = Robolectric.buildActivity(BlockedCommentersActivity::class.java).setup().get()
        val list = blocked.findViewById<RecyclerView>(R.id.list)
        pumpUntil { viewTree(list).any { it is TextView && it.isShown && it.width > 0 && it.text == bob } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/comments/server.py", 8711)
    }
}
