package app.base

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.prompt.Log2

/**
 * Dialog whose content is built only when the hosting activity is ready.
 */
abstract class BaseDialogFragment: DialogFragment() {
    private val logTag = javaClass.simpleName

    private val isHostReady: Boolean
        get() {
            // A detached fragment counts as not ready; hosts other than BaseActivity count
            // as ready.
            val activity = activity ?: return false
            if (activity is BaseActivity<*>) {
                return activity.isReady
            }
            return true
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ready = isHostReady
        Log2.d(logTag, "onCreateDialog: ready=$ready")
        if (!ready) {
            // Not ready: a plain default dialog stands in and is dismissed in onStart.
            return super.onCreateDialog(savedInstanceState)
        }
        return createDialog(savedInstanceState)
    }

    /**
     * Creates dialog called when host activity is ready<br></br><br></br>
     * For example: requireContext() can be called inside.
     */
    protected abstract fun createDialog(savedInstanceState: Bundle?): Dialog

    override fun onStart() {
        super.onStart()
        if (!isHostReady) {
            dismiss()
        }
    }
}
