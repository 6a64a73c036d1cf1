package app.comments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.debug2.Localizer
import comments2.Comment
import comments2.CommentsViewModel

/**
 * The landscape card's reply panel, at the bottom of the card: an editor and a send button for a
 * reply to one comment. It opens on a comment, sends the reply through the card's comments view
 * model and closes. While it is open the card hides its own comment editor: the visibility
 * callback gets whether that editor shows.
 */
class ReplyFragment : Fragment() {
    private var container: ViewGroup? = null
    private var editor: EditText? = null
    private var replyTarget: Comment? = null
    private var onVisibilityChange: ((Boolean) -> Unit)? = null
    private lateinit var viewModel: CommentsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)
    }

    fun attach(container: ViewGroup) {
        this.container = container
        val context = container.context
        val row = LinearLayout(context)
        val editor = EditText(context)
        row.addView(editor, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val send = Button(context)
        send.text = Localizer.translate("Send")
        send.setOnClickListener { sendReply() }
        row.addView(send)
        container.addView(row)
        container.visibility = View.GONE
        this.editor = editor
    }

    fun setOnVisibilityChange(callback: (Boolean) -> Unit) {
        onVisibilityChange = callback
    }

    fun isOpen(): Boolean = replyTarget != null

    fun open(item: Comment, hint: String) {
        replyTarget = item
        editor?.hint = hint
        container?.visibility = View.VISIBLE
        editor?.requestFocus()
        onVisibilityChange?.invoke(false)
    }

    fun close() {
        replyTarget = null
        editor?.text?.clear()
        container?.visibility = View.GONE
        onVisibilityChange?.invoke(true)
    }

    private fun sendReply() {
        val target = replyTarget ?: return
        val text = editor?.text?.toString()?.trim() ?: return
        if (text.isEmpty()) return
        viewModel.postReply(text, target)
        close()
    }

    override fun onDestroyView() {
        container = null
        editor = null
        super.onDestroyView()
    }
}
