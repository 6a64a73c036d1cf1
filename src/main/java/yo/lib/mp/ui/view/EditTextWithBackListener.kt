/*
 * An edit text that offers the release of the Back key to an optional listener, together with the
 * current text, before the input method handles it; a listener that returns true consumes the
 * event.
 */
package yo.lib.mp.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class EditTextWithBackListener(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var backListener: ImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: ImeBackListener?) {
        backListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                val c = backListener
                // Only the key-up half reaches the listener. Key-down events, or a false result
                // from the listener, fall through to the default dispatch.
                if (c != null && c.onBackPressed(this, getText().toString())) {
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    abstract class ImeBackListener {
        abstract fun onBackPressed(editText: EditTextWithBackListener?, text: String): Boolean
    }
}
