/*
 * Drives the comment input row: a hidden editor and a send button, wired to a CommentsViewModel
 * shared with the parent fragment and a SignInViewModel shared with the activity. onCreate obtains
 * both view models, so it must run before bindView, which sets callbacks in both directions:
 * sign-in results feed the comments view model, and the comments view model asks for sign-in or
 * sign-out. The first send press animates the editor into view, and later presses post the trimmed
 * text. onDestroyView removes the loading listener and nulls each callback bindView set, so
 * neither view model keeps reaching the destroyed view.
 */
package app.comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.R
import common.Status
import app.compat.ToastUtils
import comments2.CommentsViewModel
import comments2.SignInViewModel
import app.debug2.Localizer
import app.services.AppServices
import ui.ViewAnimator

class AddCommentFragment : Fragment() {
    /**
     * Holds the last value passed to updateSendState.
     */
    private var editorEnabled = true
    private lateinit var rootView: View
    private lateinit var viewModel: CommentsViewModel
    private lateinit var signInViewModel: SignInViewModel
    /**
     * Kept in a field so the same lambda instance can be removed from loadingEvent in
     * onDestroyView; null values are ignored.
     */
    private val onEditorEnabled: (Boolean?) -> Unit = { if (it != null) updateSendState(it) }
    private lateinit var avatarImage: ImageView
    private lateinit var editor: EditText
    private lateinit var send: View

    private fun showKeyboard() {
        val imm = context
            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, 0)
    }

    private fun hideKeyboard() {
        val imm = context
            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    private fun onSendClick(view: View) {
        onSendClicked()
    }

    private fun onSendClicked() {
        // While the editor is GONE, the press only reveals it. Send is disabled for the length of
        // the animation so a second tap cannot submit midway, and focus, keyboard and the IME
        // action listener are set up only once it ends.
        if (editor.visibility == View.GONE) {
            val va = ViewAnimator(editor)

            va.animationStartEvent.add {
                send.isEnabled = false
            }
            va.animationEndEvent.add {
                send.isEnabled = true
                setupEditor()
            }

            va.show()

        } else {
            submitComment()
        }
    }

    private fun submitComment() {
        // Whitespace-only input is dropped without hiding the keyboard or posting.
        val text = editor.text.trim().toString()
        if (text.isNotEmpty()) {
            hideKeyboard()
            viewModel.postComment(text)
        }
    }

    private fun setupEditor() {
        editor.requestFocus()
        showKeyboard()
        // The IME action listener is attached here rather than in bindView, so the keyboard's send
        // action does nothing until the editor has been revealed once.
        editor.setOnEditorActionListener { view, i, event -> onEditorAction(view, i, event) }
    }

    private fun onEditorAction(
        view: TextView,
        i: Int,
        event: KeyEvent?
    ): Boolean {
        if (i == EditorInfo.IME_ACTION_SEND) {
            submitComment()
        }
        // Returning false leaves the action unconsumed, so the IME still applies its default
        // handling after a send.
        return false
    }

    /**
     * Send needs both permission and non-blank text; for example, enabled=true with "  " in the
     * editor leaves the editor usable but send disabled, while enabled=false disables both.
     */
    fun updateSendState(enabled: Boolean) {
        val enabled2 = if (enabled)
            editor.text.trim().isNotEmpty()
        else false
        send.isEnabled = enabled2
        editor.isEnabled = enabled
        editorEnabled = enabled
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        // The sign-in view model gets the result first; the superclass sees it only when that view
        // model does not claim it.
        val handled = signInViewModel.onActivityResult(requestCode, resultCode, intent)
        if (handled)
            return
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = requireActivity()

        // view model scoped within the parent fragment
        viewModel = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)

        // view model scoped within the activity (common)
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)

    }

    override fun onDestroyView() {
        signInViewModel.cancelRequests()
        viewModel.loadingEvent.removeListener(onEditorEnabled)
        signInViewModel.errorCallback = null
        signInViewModel.loadingCallback = null
        signInViewModel.tokenCallback = null
        signInViewModel.signOutCallback = null
        signInViewModel.signInLauncher = null
        viewModel.onSignInRequired = null
        viewModel.onCancel = null
        viewModel.onBlockResult = null
        viewModel.onSendStatus = null
        super.onDestroyView()
    }

    /**
     * Needs onCreate to have run, because it writes to signInViewModel and viewModel.
     */
    fun bindView(view: View) {
        rootView = view
        avatarImage = view.findViewById<ImageView>(R.id.image)
        val activity = activity ?: return

        val signInClient = AppServices.signInClientAccess.provide(activity)
        signInViewModel.signInClient = signInClient
        signInViewModel.errorCallback = { error, duration ->
            Toast.makeText(activity, error, duration).show()
        }
        signInViewModel.loadingCallback = { loading ->
            updateSendState(!loading)
        }
        signInViewModel.tokenCallback = { token ->
            if (token != null) {
                viewModel.onSignInSuccess(token)
            }
        }
        signInViewModel.signOutCallback = {
            viewModel.onSignOut()
        }
        signInViewModel.signInLauncher = { intent, requestCode ->
            startActivityForResult(intent, requestCode)
        }
        // A post that needs an account starts the sign-in flow, and its result later returns
        // through onActivityResult and tokenCallback.
        viewModel.onSignInRequired = {
            signInViewModel.launchSignIn()
        }
        viewModel.onCancel = {
            signInViewModel.signOut()
        }
        viewModel.onBlockResult = {
            Toast.makeText(activity, it.message, ToastUtils.toDuration(it.cancelable)).show()
        }
        viewModel.onSendStatus = {
            when (it) {
                Status.PROGRESS -> {
                    editor.isEnabled = false
                }
                Status.ERROR -> {
                    editor.isEnabled = true
                }
                else -> {
                    editor.isEnabled = true
                    editor.text.clear()
                    editor.clearFocus()
                }
            }
        }

        viewModel.loadingEvent.addListener(onEditorEnabled)
        send = rootView.findViewById(R.id.button)
        send.setOnClickListener(::onSendClick)
        // Starts disabled; the text watcher below enables it once non-blank text is typed.
        send.isEnabled = false
        editor = rootView.findViewById(R.id.editor)
        editor.hint = Localizer.translate("Add a comment")
        editor.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(
                text: CharSequence?,
                i: Int,
                i2: Int,
                i3: Int
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                i: Int,
                i2: Int,
                i3: Int
            ) {
                if (null == text) return
                // Uses the same trimmed non-blank rule as submitComment, so send is never enabled
                // for text that would be dropped.
                send.isEnabled = text.trim().isNotEmpty()
            }
        })

    }

    companion object {

    }
}
