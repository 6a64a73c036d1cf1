package app.host2

import android.Manifest
import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import app.activity2.PermissionResultCallback
import app.debug2.Localizer
import app.permission.ui.PermissionUiController
import rs.lib.mp.event.Signal
import yo.app.R

/**
 * The background location request that the background location guide shows: a dialog with the
 * guide's message and an optional "Show again" box; its button asks Android for background
 * location through the main screen's permission controller, on the given request code.
 * [onFinish] is dispatched once, when that request is answered or the user closes the dialog;
 * [showAgain] then holds the box's state.
 */
class BackgroundLocationDialog(private val permissions: PermissionUiController, private val requestCode: Int) {
    @JvmField
    val onFinish = Signal<Any?>()

    @JvmField
    var showAgain = true

    private var message: String? = null
    private var checkboxVisible = false
    private var dialog: AlertDialog? = null
    private var finished = false

    fun setMessage(message: String) {
        this.message = message
    }

    fun setCheckboxVisible(visible: Boolean) {
        checkboxVisible = visible
    }

    fun show() {
        val activity = permissions.getActivity()
        val view = View.inflate(activity, R.layout.alert_check_box, null)
        val checkBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.visibility = if (checkboxVisible) View.VISIBLE else View.GONE
        checkBox.isChecked = showAgain
        checkBox.text = Localizer.translate("Show again")
        val dialog = AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(view)
            .setCancelable(true)
            .setPositiveButton(Localizer.translate("Allow")) { _, _ ->
                showAgain = checkBox.isChecked
                requestPermission()
            }
            .create()
        dialog.setOnCancelListener {
            showAgain = checkBox.isChecked
            finish()
        }
        this.dialog = dialog
        dialog.show()
    }

    private fun requestPermission() {
        val permission = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        permissions.requestPermissionsWithCallback(requestCode, permission, object : PermissionResultCallback() {
            override fun onResult(ts: IntArray) {
                finish()
            }
        })
    }

    /**
     * Closes the dialog without dispatching [onFinish]; a request already sent still reaches the
     * permission controller.
     */
    fun cancel() {
        finished = true
        dialog?.dismiss()
        dialog = null
    }

    private fun finish() {
        if (finished) return
        finished = true
        dialog = null
        onFinish.dispatch(null)
    }
}
