/*
 * Shows a single-choice menu dialog of landscape creation options and hands the picked option back
 * to a view model shared with the parent fragment. createDialog first fetches that view model,
 * then reads the option array from its current actions menu state. It wraps the array in an
 * adapter whose rows show an icon chosen from each option's code, plus the option's title. A tap
 * dismisses the dialog and forwards the chosen Titled to the view model. The view model field is
 * set only inside createDialog, so the click handler depends on that having run first.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.base.BaseDialogFragment
import app.compat.DrawableCompat
import app.landscape.organizer2.LandscapeUiViewModelFactory
import app.organizer.LandscapeOrganizerViewModel
import app.res.R
import common.Titled

class ChoiceDialogFragment : BaseDialogFragment() {
    /**
     * Assigned in createDialog; because it is lateinit, reading it before then throws.
     */
    private lateinit var viewModel: LandscapeOrganizerViewModel

    private fun onItemClicked(items: Array<Titled>, di: DialogInterface, i: Int) {
        di.dismiss()
        viewModel.onCreateLandscapeMenuItemClick(items[i])
    }

    /**
     * Maps an option code, not a row position, to its icon. Codes 0, 1 and 2 each have one
     * drawable, and any other code throws while that row is being drawn.
     */
    private fun iconForIndex(i: Int): Int {
        return when (i) {
            0 -> R.drawable.outline_plus_24
            1 -> R.drawable.star_circle_outline_24
            2 -> R.drawable.outline_download_24
            else -> throw Error("item $i unknown")
        }
    }

    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to the parent fragment, so the dialog and its parent get the same view model
        // instance.
        viewModel = ViewModelProvider(requireParentFragment(), LandscapeUiViewModelFactory.instance).get(LandscapeOrganizerViewModel::class.java)
        val builder = AlertDialog.Builder(requireActivity())
        // A null option list makes dialog creation fail instead of showing an empty menu.
        val items = viewModel.actionsMenuState.value.dialogState.options ?: throw IllegalStateException("Required value was null.")
        val adapter: BaseAdapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return items.size
            }

            override fun getItem(position: Int): Any {
                return items[position]
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var convertView = convertView
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_menu, parent, false)
                }
                if (convertView == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val item = getItem(position) as Titled
                val icon = convertView.findViewById<ImageView>(R.id.icon)
                icon.setImageDrawable(DrawableCompat.getDrawable(parent.context, iconForIndex(item.code), R.color.menu_icon_tint))
                val textView = convertView.findViewById<TextView>(R.id.title)
                textView.text = item.title
                return convertView
            }
        }

        // The checked item -1 leaves no row preselected.
        builder.setSingleChoiceItems(adapter, -1) { di: DialogInterface, i: Int -> onItemClicked(items, di, i) }
        val dialog = builder.create()
        return dialog
    }
}
