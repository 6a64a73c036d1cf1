/*
 * Guides the user through granting storage access for landscapes. start reports OK at once when
 * access already exists outside debug builds; otherwise it shows an explanatory dialog whose Next
 * button opens the system storage picker through the ActivityResultController. A picker result
 * with a URI initializes landscape storage and finishes with OK, a failed or empty result shows
 * the dialog again, and cancelling the dialog finishes with CANCELLED. Results reach callers
 * through resultNotifier. start must run before cancel, since mode and dialog are set late.
 */
package app.permission.ui

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.activity2.ActivityResultController
import app.check.Assertions
import app.compat.ActivityIntents
import app.core.BuildConfig
import app.core.Logger
import app.debug2.Localizer
import app.holder.DeferredQueue
import app.services.AppServices
import app.services.R
import app.util.GeoUtils
import rs.lib.mp.event.EventListener
import java.lang.ref.WeakReference

class StoragePermissionWizard(host: Fragment, private val resultController: ActivityResultController) {
    /**
     * The host is held weakly; once it is gone, the dialog is not shown and the picker is not
     * started.
     */
    private val hostRef: WeakReference<Fragment> = WeakReference(host)

    private lateinit var mode: PermissionKind

    private lateinit var dialog: AlertDialog

    enum class WizardResult(private val code: Int) {
        OK(1), CANCELLED(2)
    }

    val resultNotifier = DeferredQueue<WizardResult>()

    /**
     * Stays true until storage access is confirmed or the user unchecks the remind-later box.
     */
    private var showAgain = true

    fun isShowAgain(): Boolean {
        return showAgain
    }

    private val resultListener: EventListener<ActivityResultController.ActivityResult> = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(e: ActivityResultController.ActivityResult) {
            // The listener removes itself first, so each picker launch is handled once; it is
            // added again only when Next is pressed.
            resultController.resultEvent.removeListener(this)
            if (e?.ok != true) {
                showDialog()
                return
            }

            val uri = e.data?.data
            if (uri == null) {
                showDialog()
                return
            }

            val landscapeStorage = AppServices.landscapeStorage
            landscapeStorage.initializeWithUri(uri.toString())

            showAgain = false

            finish(WizardResult.OK)
        }
    }

    fun cancel() {
        Logger.log(TAG, "cancel")
        dialog.cancel()
        finish(WizardResult.CANCELLED)
    }

    /**
     * Each mode gets its own explanation, and every message ends with the same sentence pointing
     * to the next step.
     */
    private fun buildMessage(mode: PermissionKind): StringBuilder {
        when (mode) {
            PermissionKind.SAVE_LANDSCAPE -> {
                val messageBuilder = StringBuilder()
                messageBuilder.append(Localizer.translate("YoWindow needs an access to the Storage to save the landscape."))
                messageBuilder.append(" ")
                messageBuilder.append(Localizer.translate("Please grant a permission to access the Storage at the next step."))
                return messageBuilder
            }
            PermissionKind.RESTORATION -> {
                val messageBuilder = StringBuilder()
                messageBuilder.append(Localizer.translate("YoWindow needs an access to the Storage to restore the landscapes."))
                messageBuilder.append(" ")
                messageBuilder.append(Localizer.translate("Please grant a permission to access the Storage at the next step."))
                return messageBuilder
            }
            PermissionKind.MIGRATION -> {
                val messageBuilder = StringBuilder()
                messageBuilder.append(Localizer.translate("The landscapes, that you have made, could be lost."))
                messageBuilder.append(" ")
                messageBuilder.append(Localizer.translate("YoWindow needs an access to the Storage to preserve the landscapes."))
                messageBuilder.append(" ")
                messageBuilder.append(Localizer.translate("Please grant a permission to access the Storage at the next step."))
                return messageBuilder
            }
        }
    }

    private fun finish(result: WizardResult) {
        Logger.log(TAG, "finish: showAgain=$showAgain, result=$result")
        // Results are queued, and callers receive them through resultNotifier.
        resultNotifier.enqueue(result)
    }

    private fun startStorageAccessRequest() {
        // If the host fragment is gone the picker is not started and no listener is registered.
        val fragment = hostRef.get() ?: return
        // The listener is added before the picker starts so that its result cannot be missed; it
        // removes itself when the result arrives.
        resultController.resultEvent.addListener(resultListener)
        val intent = ActivityIntents.storageAccessIntent()
        resultController.startFragment(fragment, intent)
    }

    private fun showDialog() {
        val title = Localizer.translate("Storage")

        val activity = hostRef.get()?.activity
        // Without an activity the method returns after the assertion, so nothing is shown and no
        // result is queued for that attempt.
        Assertions.notNull(activity, "Activity null")

        activity?: return

        val messageBuilder = buildMessage(mode)

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(messageBuilder)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_storage)

        // Inflate dialog view
        val p = View.inflate(activity, R.layout.storage_permission_dialog, null)
        builder.setView(p) //set custom layout view

        // "Remind Me Later" checkbox
        val pittimBox = p.findViewById<CheckBox>(R.id.remind_me_later)
        // The remind-later box is visible only in MIGRATION mode; in other modes it is hidden.
        pittimBox.visibility = if (mode == PermissionKind.MIGRATION) View.VISIBLE else View.GONE
        // When showAgain is already false the box gets no listener, so toggling it cannot set
        // showAgain back to true.
        if (showAgain) {
            pittimBox.isChecked = true
            pittimBox.setOnCheckedChangeListener { _, _ -> showAgain = pittimBox.isChecked }
            pittimBox.text = Localizer.translate("Remind Me Later")
        }

        builder.setCancelable(true)

        //positive
        builder.setPositiveButton(Localizer.translate("Next")) { _, _ -> startStorageAccessRequest() }
        builder.setOnCancelListener(DialogInterface.OnCancelListener { dialogInterface ->
            cancel()
        })

        //create dialog
        dialog = builder.create()
        //show
        dialog.show()
    }

    fun start(mode: PermissionKind) {
        GeoUtils.flushWorker()

        this.mode = mode
        Logger.log(TAG, "start: mode=$mode")

        val landscapeStorage = AppServices.landscapeStorage

        // Debug builds skip this shortcut and always show the dialog.
        if (!BuildConfig.DEBUG && landscapeStorage.hasStorageAccess()) {
            Logger.log(TAG, "start: permissions already available")
            showAgain = false
            finish(WizardResult.OK)
            return
        }

        showDialog()
    }

    companion object {
        const val TAG = "StoragePermissionWizard"
    }
}
