/*
 * Builds a single-choice menu dialog for any array of Titled items and reports the tapped item's
 * code to a callback supplied by the caller. The adapter inflates a shared row layout, reuses
 * recycled rows, and picks each row's icon by passing the item's code through actionToLabel.
 * Selecting a row dismisses the dialog before the callback runs.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.compat.DrawableCompat
import app.res.R
import common.Titled

object ChoiceDialogs {

    @JvmStatic
    fun createChoiceDialog(activity: Activity, items: Array<Titled>,  callback: (id: Int) -> Unit): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val adapter = object : BaseAdapter() {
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
                    // A row layout is inflated only when there is no recycled view to reuse.
                    val layoutInflater = activity.getLayoutInflater()
                    convertView = layoutInflater.inflate(R.layout.item_menu, parent, false)
                }
                if (convertView == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val item = getItem(position) as Titled
                val icon = convertView.findViewById<ImageView>(R.id.icon)
                icon.setImageDrawable(DrawableCompat.getDrawable(parent.context, actionToLabel(item.code), R.color.menu_icon_tint))
                val textView = convertView.findViewById<TextView>(R.id.title)
                textView.text = item.title
                return convertView
            }
        }

        // The checked item -1 leaves no row preselected.
        builder.setSingleChoiceItems(adapter, -1, { di: DialogInterface, i: Int -> onChoiceSelected(callback, items, di, i) })
        return builder.create()
    }

    private fun onChoiceSelected(callback: (id: Int) -> Unit, items: Array<Titled>, di: DialogInterface, i: Int) {
        di.dismiss()
        callback(items[i].code)
    }

    /**
     * Returns a drawable resource for an action code. Only the nine listed codes are accepted; any
     * other code throws IllegalArgumentException, which surfaces from getView when that row is
     * drawn.
     */
    fun actionToLabel(action: Int): Int {
        return when (action) {
            1 -> R.drawable.help_circle_outline_24
            2 -> R.drawable.info_circle_outline_24
            16 -> R.drawable.image_multiple_outline_24
            256 -> R.drawable.map_marker_circle_outline_24
            4096 -> R.drawable.television_menu_24
            65536 -> R.drawable.web_24
            1048576 -> R.drawable.google_photos_24
            16777216 -> R.drawable.color_helper_blending_24px
            268435456 -> R.drawable.outline_gif_24
            else -> throw IllegalArgumentException("Unknown action id")
        }
    }
}
