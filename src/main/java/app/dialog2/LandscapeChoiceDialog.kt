/*
 * Builds a single-choice AlertDialog from items and reports user actions through three
 * DeferredQueue signals. choiceSignal receives the tapped index, okSignal fires from the optional
 * OK button and cancelSignal fires on cancel. Set title, items, selectedIndex and showOkButton
 * before calling createDialog, which rejects an empty items array. Closing the dialog clears all
 * three queues.
 */
package app.dialog2

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import app.debug2.Localizer
import app.holder.DeferredQueue
import app.model.LocalizedText
import va.R

class LandscapeChoiceDialog {
    val okSignal = DeferredQueue<Any?>()
    val cancelSignal = DeferredQueue<Any?>()
    val choiceSignal = DeferredQueue<Int>()

    var title: String = "[Title]"
    var items: Array<CharSequence> = emptyArray()
    var selectedIndex = 0
    var showOkButton = false

    private fun onOkClicked(v: View) {
        okSignal.enqueue(null)
    }

    private fun onChoiceClicked(dialog: DialogInterface, which: Int) {
        choiceSignal.enqueue(which)
    }

    private fun onCancelled(dialog: DialogInterface) {
        cancelSignal.enqueue(null)
    }

    private fun onDismissed(dialog: DialogInterface) {
        clearSignals()
    }

    /**
     * The first constructor argument is the index as a string and the second is the label. Only
     * index 1 gets the translated description, and only selectedIndex is active. Example: items A,
     * B, C with selectedIndex 2 gives ids "0", "1", "2"; B carries the description and C is
     * active.
     */
    private fun createChoices(): MutableList<LocalizedText> {
        val result = ArrayList<LocalizedText>()
        // A local copy, so every row is compared against one value.
        val selectedIndex = selectedIndex
        val n = items.size
        for (i in 0 until n) {
            val item = LocalizedText(i.toString(), items[i].toString())
            result.add(item)
            if (i == 1) {
                item.text = Localizer.translate("Keep the landscape while moving between cities")
            }
            item.isActive = i == selectedIndex
        }
        return result
    }

    fun createDialog(activity: Activity): AlertDialog {
        // An empty items array throws IllegalStateException before any builder work.
        if (items.isEmpty()) {
            error("Check failed.")
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val list = createChoices()
        val listAdapter = ChoiceListAdapter(activity, R.layout.b, list)
        // The OK button lives in a custom content view that is inflated only when showOkButton is
        // set.
        if (showOkButton) {
            val layoutInflater = activity.layoutInflater
            val contentView = layoutInflater.inflate(R.layout.a, null)
            builder.setView(contentView)
            val okButton = contentView.findViewById<Button>(R.id.Q)
            okButton.text = Localizer.translate("OK")
            okButton.setOnClickListener { onOkClicked(it) }
        }
        // Taps only enqueue the index; they do not change which entries are marked active.
        builder.setSingleChoiceItems(listAdapter, selectedIndex) { dialog, which -> onChoiceClicked(dialog, which) }
        val dialog = builder.create()
        dialog.setOnCancelListener { onCancelled(it) }
        // Android's cancel also dismisses, so a cancel is followed by clearSignals.
        dialog.setOnDismissListener { onDismissed(it) }
        return dialog
    }

    fun clearSignals() {
        okSignal.clear()
        cancelSignal.clear()
        choiceSignal.clear()
    }
}
