/*
 * Function object that shows a Toast for an ErrorMessage, with the duration taken from its
 * cancelable flag; a null message shows nothing.
 */
package app.location.properties

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.compat.ToastUtils
import common.ErrorMessage

internal class ToastCallback(private val activity: AppCompatActivity) : (ErrorMessage?) -> Unit {
    fun showToast(message: ErrorMessage?) {
        message?.let { Toast.makeText(activity, it.message, ToastUtils.toToastDuration(it.cancelable)).show() }
    }

    override fun invoke(message: ErrorMessage?) {
        this.showToast(message)
    }
}
