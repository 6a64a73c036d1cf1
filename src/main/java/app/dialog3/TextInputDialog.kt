/*
 * Builds a single-line text prompt as an AlertDialog and reports the outcome through three
 * optional callbacks on the instance. Every listener routes into a companion function that
 * receives the owning instance explicitly. Once the dialog is shown, the positive button's click
 * handling is replaced so that it confirms and dismisses only for a non-blank trimmed value. The
 * negative button and system cancellation both report onCancel, and any dismissal reports
 * onDismiss. Focus changes on the field show or hide the soft keyboard.
 */
package app.dialog3

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.debug2.Localizer
import app.services.R

class TextInputDialog(private val activity: Activity) {
    /**
     * Exposed as plain fields for Java callers. Each callback is optional and is read when its
     * event fires, so it can be assigned after createDialog returns.
     */
    @JvmField
    var onConfirm: ((value: String) -> Unit)? = null
    @JvmField
    var onCancel: (() -> Unit)? = null
    @JvmField
    var onDismiss: (() -> Unit)? = null

    /**
     * The dialog is returned unshown, and the wiring in onDialogShown only takes effect once the
     * dialog is shown.
     */
    fun createDialog(title: String, hint: String, initialText: String?, flags: Int): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val layout = LayoutInflater.from(activity).inflate(R.layout.input_text_dialog, null) as View
        val inputText = layout.findViewById<EditText>(R.id.input_text)
        inputText.hint = hint
        inputText.setText(initialText)
        // Moves the cursor to the end of the prefilled text, so "abc" puts it at offset 3. This is
        // skipped for null or empty text.
        if (!initialText.isNullOrEmpty()) {
            inputText.setSelection(initialText.length)
        }

        builder.setView(layout)

        val dialog = builder.create()
        dialog.setOnDismissListener { onDismissed(this, it) }

        // When bit 0x10 of flags is set, the positive button is labelled Next and no negative
        // button is added. Otherwise Ok and Cancel are added.
        if ((flags and 0x10) != 0) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, Localizer.translate("Next")
            ) { dialog: DialogInterface, which: Int -> onNextClicked(dialog, which) }
        } else {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, Localizer.translate("Ok")
            ) { dialog: DialogInterface, which: Int -> onOkClicked(dialog, which) }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Localizer.translate("Cancel")
            ) { dialog1: DialogInterface, which -> onNegativeClick(this, dialog1, which) }
        }

        dialog.setOnCancelListener { onCancelled(this, it) }
        // Button wiring waits until show because getButton only returns the positive button after
        // the dialog has been shown.
        dialog.setOnShowListener { onDialogShown(dialog, inputText, this, it) }
        // The listener is attached before requestFocus, so the initial focus gain also goes
        // through the keyboard handling.
        inputText.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean -> onFocusChanged(this, v, hasFocus) }
        inputText.requestFocus()
        return dialog
    }

    companion object {
        private fun onNextClicked(dialog: DialogInterface, which: Int) {
        }

        private fun onOkClicked(dialog: DialogInterface, which: Int) {
        }

        private fun onNegativeClick(dialog: TextInputDialog, dialog1: DialogInterface, which: Int) {
            dialog.onCancel?.invoke()
        }

        private fun onCancelled(dialog: TextInputDialog, dialog1: DialogInterface) {
            dialog.onCancel?.invoke()
        }

        private fun onDialogShown(dialog: AlertDialog, editText: EditText, owner: TextInputDialog, dialog1: DialogInterface) {
            val confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Replacing the button's own click listener stops AlertDialog from dismissing
            // automatically, so the dialog stays open when onConfirmClicked rejects the input.
            confirmButton.setOnClickListener { v: View -> onConfirmClicked(editText, owner, dialog, v) }
            editText.addTextChangedListener(
                object: TextWatcher {
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        // Enables confirm only while the field holds at least one character, and a
                        // null sequence counts as empty. Whitespace-only text still enables it,
                        // and onConfirmClicked then ignores the click.
                        confirmButton.isEnabled = p0?.isNotEmpty() ?: false
                    }

                    override fun afterTextChanged(p0: Editable?) {
                    }
                }
            )

            // Requests the keyboard once the dialog is visible, in addition to the request driven
            // by focus.
            val inputManager = confirmButton.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(editText, 0)
        }

        private fun onConfirmClicked(editText: EditText, owner: TextInputDialog, dialog: AlertDialog, v: View) {
            val text = editText.text.toString()
            // Strips leading and trailing characters at or below space, so "  name\n" becomes
            // "name". An all-space entry becomes empty and is rejected below without closing the
            // dialog.
            val value = if (TextUtils.isEmpty(text)) text else text.trim { it <= ' ' }
            if (value.isEmpty()) return
            // The callback runs before dismiss, so onConfirm is delivered before onDismiss.
            owner.onConfirm?.invoke(value)
            dialog.dismiss()
        }

        private fun onDismissed(owner: TextInputDialog, @Suppress("UNUSED_PARAMETER") dialog: DialogInterface) {
            owner.onDismiss?.invoke()
        }

        private fun onFocusChanged(dialog: TextInputDialog, v: View?, hasFocus: Boolean) {
            // Posting defers the keyboard call until the focus event has been handled. The view
            // must be non-null, or this throws.
            v!!.post { showKeyboard(dialog, hasFocus, v) }
        }

        private fun showKeyboard(dialog: TextInputDialog, show: Boolean, v: View) {
            // Hides the keyboard through the view's window token when focus is lost, and shows it
            // implicitly when focus is gained.
            val inputManager = dialog.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (show) {
                inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
            } else {
                inputManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }
}
